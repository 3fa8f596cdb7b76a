/*
 * Builds a plug-in's web panels, web resources, footers, webwork actions and custom field views
 * from its descriptor, and renders its velocity templates through the plug-in's class loader.
 */
package standin.host;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.atlassian.jira.plugin.navigation.PluggableFooter;
import com.atlassian.webresource.api.data.WebResourceDataProvider;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;

/* A plug-in's web fragments (web panels, web resources with their data, footers, webwork actions) with their conditions
   and context providers, and the velocity rendering of its templates from the plug-in's own class loader. */
class WebFragments {
    private final Plugin plugin;
    private final VelocityEngine velocity = new VelocityEngine();
    final List<WebPanel> panels = new ArrayList<>();
    final List<WebResource> resources = new ArrayList<>();
    final Map<String, String> customFieldViews = new HashMap<>();
    final List<PluggableFooter> footers = new ArrayList<>();
    final Map<String, WebAction> actions = new HashMap<>();

    WebFragments(Plugin plugin) {
        this.plugin = plugin;
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        velocity.init(properties);
    }

    void load(Element descriptor, AutowireCapableBeanFactory beanFactory, ClassLoader classLoader) throws Exception {
        for (Element element : Plugin.children(descriptor, "web-panel")) {
            WebPanel panel = new WebPanel();
            panel.location = element.getAttribute("location");
            panel.weight = element.hasAttribute("weight") ? Integer.parseInt(element.getAttribute("weight")) : 1000;
            panel.template = template(element, "view");
            panel.condition = condition(element, beanFactory, classLoader);
            for (Element provider : Plugin.children(element, "context-provider")) {
                panel.contextProvider = (ContextProvider) create(provider, beanFactory, classLoader);
                // Init gets an empty map, so param children of the context-provider element are
                // ignored, unlike the plugin framework, which passes them.
                panel.contextProvider.init(new HashMap<>());
            }
            panels.add(panel);
        }
        for (Element element : Plugin.children(descriptor, "web-resource")) {
            WebResource resource = new WebResource();
            resource.key = plugin.getKey() + ":" + element.getAttribute("key");
            resource.condition = condition(element, beanFactory, classLoader);
            for (Element context : Plugin.children(element, "context")) {
                resource.contexts.add(context.getTextContent().trim());
            }
            for (Element file : Plugin.children(element, "resource")) {
                // Only download resources are kept, so other resource types in a web-resource are
                // dropped.
                if ("download".equals(file.getAttribute("type"))) {
                    resource.files.put(file.getAttribute("name"), file.getAttribute("location"));
                }
            }
            for (Element data : Plugin.children(element, "data")) {
                resource.data.put(data.getAttribute("key"), (WebResourceDataProvider) create(data, beanFactory, classLoader));
            }
            resources.add(resource);
        }
        for (Element element : Plugin.children(descriptor, "jira-footer")) {
            PluggableFooter footer = (PluggableFooter) create(element, beanFactory, classLoader);
            // Init is given null instead of the footer's module descriptor, as Jira would pass.
            footer.init(null);
            footers.add(footer);
        }
        for (Element webwork : Plugin.children(descriptor, "webwork1")) {
            for (Element actionsElement : Plugin.children(webwork, "actions")) {
                for (Element element : Plugin.children(actionsElement, "action")) {
                    WebAction action = new WebAction();
                    action.type = classLoader.loadClass(element.getAttribute("name"));
                    action.rolesRequired = element.getAttribute("roles-required");
                    for (Element view : Plugin.children(element, "view")) {
                        action.views.put(view.getAttribute("name"), view.getTextContent().trim().replaceAll("^/", ""));
                    }
                    actions.put(element.getAttribute("alias"), action);
                }
            }
        }
        for (Element element : Plugin.children(descriptor, "customfield-type")) {
            customFieldViews.put(plugin.getKey() + ":" + element.getAttribute("key"), template(element, "view"));
        }
    }

    String render(String template, Map<String, Object> params) {
        Map<String, Object> values = new HashMap<>(params);
        values.putIfAbsent("i18n", plugin.getI18nResolver());
        VelocityContext context = new VelocityContext(values);
        StringWriter out = new StringWriter();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(plugin.getClassLoader());
        try {
            velocity.mergeTemplate(template, "UTF-8", context, out);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        return out.toString();
    }

    private static String template(Element module, String name) {
        for (Element resource : Plugin.children(module, "resource")) {
            if ("velocity".equals(resource.getAttribute("type")) && name.equals(resource.getAttribute("name"))) {
                return resource.getAttribute("location");
            }
        }
        return null;
    }

    Plugin getPlugin() {
        return plugin;
    }

    private static Condition condition(Element module, AutowireCapableBeanFactory beanFactory, ClassLoader classLoader) throws Exception {
        // Only the first condition is used, and its invert attribute, its params and any
        // conditions grouping are ignored, unlike the plugin framework, which honours all of them.
        for (Element element : Plugin.children(module, "condition")) {
            Condition condition = (Condition) create(element, beanFactory, classLoader);
            condition.init(new HashMap<>());
            return condition;
        }
        return null;
    }

    static Object create(Element element, AutowireCapableBeanFactory beanFactory, ClassLoader classLoader) throws Exception {
        return beanFactory.createBean(classLoader.loadClass(element.getAttribute("class")), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    static boolean shows(Condition condition, Map<String, Object> context) {
        if (condition == null) {
            return true;
        }
        Map<String, Object> conditionContext = new HashMap<>(context);
        conditionContext.put("helper", new JiraHelper(context));
        return condition.shouldDisplay(conditionContext);
    }

    class WebPanel {
        String location;
        int weight;
        String template;
        Condition condition;
        ContextProvider contextProvider;

        String render(Map<String, Object> context) {
            Map<String, Object> params = contextProvider == null ? context : contextProvider.getContextMap(new HashMap<>(context));
            return WebFragments.this.render(template, params);
        }
    }

    class WebResource {
        String key;
        Condition condition;
        final List<String> contexts = new ArrayList<>();
        final Map<String, String> files = new LinkedHashMap<>();
        final Map<String, WebResourceDataProvider> data = new LinkedHashMap<>();
    }

    /* a webwork action: its class, the role it needs ("admin", "sysadmin" or none) and its views by result */
    static class WebAction {
        Class<?> type;
        String rolesRequired;
        final Map<String, String> views = new HashMap<>();
    }
}
