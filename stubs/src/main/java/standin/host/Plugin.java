/*
 * Loads one plug-in from a jar or a classes folder and reads its atlassian-plugin.xml with DOM. It
 * builds a Spring context of host services, then a child context of the plug-in's components, and
 * registers its custom field types, web fragments, workflow validators and REST modules with the
 * host. disable undoes these registrations.
 */
package standin.host;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.velocity.VelocityManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.UrlResource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import standin.ao.HostActiveObjects;
import standin.jira.HostI18nResolver;
import standin.jira.HostLicenseManager;

/* A plug-in loaded from its atlassian-plugin.xml in its own class loader: host services of its own (i18n, Active
   Objects, licence), a Spring context of its components, and its modules. */
public class Plugin implements com.atlassian.plugin.Plugin {
    private static final Logger log = LoggerFactory.getLogger(Plugin.class);

    private final JiraHost host;
    private final File file;
    private final PluginClassLoader classLoader;
    private final Element descriptor;
    private final String key;
    private final HostI18nResolver i18nResolver = new HostI18nResolver();
    private final HostLicenseManager licenseManager = new HostLicenseManager();
    private final List<String> restPrefixes = new ArrayList<>();
    private final List<RestModule> restModules = new ArrayList<>();
    private final List<LifecycleAware> lifecycleComponents = new ArrayList<>();
    private final List<String> exported = new ArrayList<>();
    private final WebFragments webFragments = new WebFragments(this);
    private HostActiveObjects activeObjects;
    private GenericApplicationContext services;
    private GenericApplicationContext context;

    private Plugin(JiraHost host, File file) throws Exception {
        this.host = host;
        this.file = file;
        this.classLoader = new PluginClassLoader(classPath(host, file), JiraHost.class.getClassLoader());
        URL descriptorUrl = classLoader.findResource("atlassian-plugin.xml");
        if (descriptorUrl == null) {
            throw new IllegalArgumentException("No atlassian-plugin.xml in " + file);
        }
        try (InputStream in = descriptorUrl.openStream()) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        key = descriptor.getAttribute("key");
    }

    static Plugin enable(JiraHost host, File file) throws Exception {
        Plugin plugin = new Plugin(host, file);
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(plugin.classLoader);
        try {
            plugin.enable();
        } catch (Exception | Error e) {
            plugin.disable();
            throw e;
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        log.info("Plug-in {} enabled from {}", plugin.key, file);
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private void enable() throws Exception {
        for (Element resource : children(descriptor, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                i18nResolver.load(classLoader.findResource(resource.getAttribute("location").replace('.', '/') + ".properties").openStream());
            }
        }
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element ao : children(descriptor, "ao")) {
            for (Element entity : children(ao, "entity")) {
                entities.add((Class<? extends RawEntity<?>>) classLoader.loadClass(entity.getTextContent().trim()));
            }
            // Each plug-in with an ao element gets a separate HSQLDB database, either in memory or
            // under the home folder, unlike Jira's Active Objects, which keeps every plug-in's
            // tables in the instance's own database.
            activeObjects = new HostActiveObjects(host.getSettings().isDatabaseInMemory()
                    ? "jdbc:hsqldb:mem:" + key + "-" + System.identityHashCode(this)
                    : "jdbc:hsqldb:file:" + new File(host.getSettings().getHome(), "data/ao/" + key + "/db").getAbsolutePath());
        }

        services = new GenericApplicationContext(host.getComponents());
        services.getBeanFactory().registerSingleton("i18nResolver", i18nResolver);
        services.getBeanFactory().registerSingleton("pluginLicenseManager", licenseManager);
        // The encoding argument is ignored, because render always reads templates as UTF-8, unlike
        // Jira's VelocityManager, which reads the template in the encoding it is given.
        services.getBeanFactory().registerSingleton("velocityManager", (VelocityManager) (directory, name, encoding, params)
                -> webFragments.render(directory + name, params));
        if (activeObjects != null) {
            services.getBeanFactory().registerSingleton("activeObjects", activeObjects);
        }
        services.refresh();
        if (activeObjects != null) {
            upgradeAndMigrate(entities);
        }

        context = new GenericApplicationContext(services);
        context.setClassLoader(classLoader);
        XmlBeanDefinitionReader springXml = new XmlBeanDefinitionReader(context);
        springXml.setBeanClassLoader(classLoader);
        for (URL xml : ownResources("META-INF/spring/", ".xml")) {
            springXml.loadBeanDefinitions(new UrlResource(xml));
        }
        for (Element component : children(descriptor, "component")) {
            RootBeanDefinition definition = new RootBeanDefinition(classLoader.loadClass(component.getAttribute("class")));
            definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR);
            context.registerBeanDefinition(component.getAttribute("key"), definition);
        }
        // An import is only checked to exist among the host's beans, and its own key is not used;
        // components get the imported bean by constructor autowiring through the parent context,
        // not as an OSGi service import.
        for (Element componentImport : children(descriptor, "component-import")) {
            Class<?> type = classLoader.loadClass(componentImport.getAttribute("interface"));
            if (services.getBeanProvider(type).getIfAvailable() == null) {
                throw new IllegalStateException("The host does not offer " + type.getName() + " to " + key);
            }
        }
        context.refresh();
        for (String name : context.getBeanDefinitionNames()) {
            Class<?> type = context.getType(name);
            // Any annotation whose simple name is ExportAsService counts here, whatever its
            // package, and the bean is exported as a host singleton named "plugin key:bean name"
            // rather than as an OSGi service.
            if (type != null && annotated(type, "ExportAsService")) {
                host.getComponents().getBeanFactory().registerSingleton(key + ":" + name, context.getBean(name));
                exported.add(key + ":" + name);
            }
        }
        for (Element component : children(descriptor, "component")) {
            if ("true".equals(component.getAttribute("public"))) {
                for (Element exported : children(component, "interface")) {
                    if (exported.getTextContent().trim().equals(LifecycleAware.class.getName())) {
                        lifecycleComponents.add((LifecycleAware) context.getBean(component.getAttribute("key")));
                    }
                }
            }
        }

        AutowireCapableBeanFactory beanFactory = context.getAutowireCapableBeanFactory();
        for (Element customFieldType : children(descriptor, "customfield-type")) {
            Object type = beanFactory.createBean(classLoader.loadClass(customFieldType.getAttribute("class")),
                    AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
            host.getCustomFields().registerType(key + ":" + customFieldType.getAttribute("key"), (CustomFieldType) type);
        }
        webFragments.load(descriptor, beanFactory, classLoader);
        host.getWorkflows().load(this, descriptor, beanFactory, classLoader);
        for (Element rest : children(descriptor, "rest")) {
            Set<Class<?>> classes = new LinkedHashSet<>();
            Set<String> excluded = new HashSet<>();
            for (Element exclude : children(rest, "exclude")) {
                excluded.add(exclude.getTextContent().trim());
            }
            for (Element restPackage : children(rest, "package")) {
                for (String className : classNames(restPackage.getTextContent().trim())) {
                    if (excluded.contains(className)) {
                        continue;
                    }
                    Class<?> type = classLoader.loadClass(className);
                    if (type.isAnnotationPresent(javax.ws.rs.Path.class) || type.isAnnotationPresent(Provider.class)) {
                        classes.add(type);
                    }
                }
            }
            String prefix = "/rest/" + rest.getAttribute("path").replaceAll("^/+", "") + "/" + rest.getAttribute("version");
            RestModule module = new RestModule(classes, beanFactory, classLoader, host.getAuthenticationContext(), host.getServletContext());
            restModules.add(module);
            restPrefixes.add(prefix);
            host.getDispatcher().register(prefix, module);
        }
    }

    /* Active Objects' upgrade tasks newer than the stored model version run in order, then every entity is migrated */
    @SuppressWarnings("unchecked")
    private void upgradeAndMigrate(List<Class<? extends RawEntity<?>>> entities) throws Exception {
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (Element ao : children(descriptor, "ao")) {
            for (Element task : children(ao, "upgradeTask")) {
                tasks.add((ActiveObjectsUpgradeTask) services.getAutowireCapableBeanFactory().createBean(
                        classLoader.loadClass(task.getTextContent().trim()), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
            }
        }
        tasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        ModelVersion current = activeObjects.getModelVersion();
        for (ActiveObjectsUpgradeTask task : tasks) {
            if (current.isOlderThan(task.getModelVersion())) {
                log.info("Plug-in {}: upgrade task {} from model version {}", key, task.getClass().getSimpleName(), current);
                task.upgrade(current, activeObjects);
                current = task.getModelVersion();
                activeObjects.setModelVersion(current);
            }
        }
        activeObjects.migrate(entities.toArray(new Class[0]));
    }

    private static boolean annotated(Class<?> type, String annotationName) {
        for (java.lang.annotation.Annotation annotation : type.getAnnotations()) {
            if (annotation.annotationType().getSimpleName().equals(annotationName)) {
                return true;
            }
        }
        return false;
    }

    void started() {
        for (LifecycleAware component : lifecycleComponents) {
            component.onStart();
        }
    }

    void disable() {
        host.getWorkflows().unload(this);
        for (String name : exported) {
            host.getComponents().getDefaultListableBeanFactory().destroySingleton(name);
        }
        for (String prefix : restPrefixes) {
            host.getDispatcher().unregister(prefix);
        }
        for (RestModule module : restModules) {
            module.destroy();
        }
        if (context != null && context.isActive()) {
            context.close();
        }
        if (services != null && services.isActive()) {
            services.close();
        }
        if (activeObjects != null) {
            activeObjects.dispose();
        }
    }

    @Override
    public PluginInformation getPluginInformation() {
        // Only the version is read from plugin-info, so description, vendor and params stay unset,
        // unlike the plugin framework, which fills them from the descriptor.
        PluginInformation information = new PluginInformation();
        for (Element info : children(descriptor, "plugin-info")) {
            for (Element version : children(info, "version")) {
                information.setVersion(version.getTextContent().trim());
            }
        }
        return information;
    }

    public String getKey() {
        return key;
    }

    /* the licence stand-in of this plug-in: only a test's own call sets a licence */
    public HostLicenseManager getLicenseManager() {
        return licenseManager;
    }

    HostActiveObjects getActiveObjects() {
        return activeObjects;
    }

    public HostI18nResolver getI18nResolver() {
        return i18nResolver;
    }

    WebFragments getWebFragments() {
        return webFragments;
    }

    public GenericApplicationContext getContext() {
        return context;
    }

    ClassLoader getClassLoader() {
        return classLoader;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNodeName().equals(name)) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /* the plug-in's own files (not its bundled libraries') in a folder and its sub-folders, by name ending */
    private List<URL> ownResources(String folder, String suffix) throws IOException {
        List<URL> urls = new ArrayList<>();
        for (String path : paths(folder, suffix)) {
            urls.add(classLoader.findResource(path));
        }
        return urls;
    }

    /* the classes of the plug-in itself (not its bundled libraries) in a package and its sub-packages */
    private List<String> classNames(String packageName) throws IOException {
        List<String> names = new ArrayList<>();
        for (String path : paths(packageName.replace('.', '/') + "/", ".class")) {
            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
        return names;
    }

    private List<String> paths(String folder, String suffix) throws IOException {
        List<String> names = new ArrayList<>();
        if (file.isDirectory()) {
            Path root = file.toPath();
            Path start = root.resolve(folder);
            if (Files.isDirectory(start)) {
                try (Stream<Path> paths = Files.walk(start)) {
                    paths.filter(p -> p.toString().endsWith(suffix)).forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            }
        } else {
            try (JarFile jar = new JarFile(file)) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.getName().startsWith(folder) && entry.getName().endsWith(suffix)) {
                        names.add(entry.getName());
                    }
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /* the plug-in jar (or classes folder) and the libraries it bundles under META-INF/lib */
    private static URL[] classPath(JiraHost host, File file) throws IOException {
        List<URL> urls = new ArrayList<>();
        urls.add(file.toURI().toURL());
        if (file.isDirectory()) {
            File[] libraries = new File(file, "META-INF/lib").listFiles((dir, name) -> name.endsWith(".jar"));
            if (libraries != null) {
                for (File library : libraries) {
                    urls.add(library.toURI().toURL());
                }
            }
        } else {
            File bundled = new File(host.getSettings().getHome(), "plugins/bundled/" + file.getName());
            bundled.mkdirs();
            try (JarFile jar = new JarFile(file)) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.getName().startsWith("META-INF/lib/") && entry.getName().endsWith(".jar")) {
                        File library = new File(bundled, entry.getName().substring("META-INF/lib/".length()));
                        try (InputStream in = jar.getInputStream(entry)) {
                            Files.copy(in, library.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        urls.add(library.toURI().toURL());
                    }
                }
            }
        }
        return urls.toArray(new URL[0]);
    }

    /* classes from the host first (as Jira's OSGi imports), resources from the plug-in first */
    static class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            Enumeration<URL> own = findResources(name);
            return own.hasMoreElements() ? own : super.getResources(name);
        }
    }
}
