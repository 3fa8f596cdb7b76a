package standin.host;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;

import standin.Settings;
import standin.ao.HostActiveObjects;
import standin.ao.HostTransactionSupport;
import standin.asterisk.AsteriskStandIn;
import com.atlassian.jira.mail.BotoCssInliner;

import standin.jira.Attachments;
import standin.jira.ChangeHistory;
import standin.jira.Comments;
import standin.jira.CustomFields;
import standin.jira.EventTypes;
import standin.jira.HostActivityService;
import standin.jira.HostAttachmentService;
import standin.jira.HostAvatars;
import standin.jira.HostClusterManager;
import standin.jira.HostFieldManager;
import standin.jira.HostIssueEventManager;
import standin.jira.HostIssueTypeManager;
import standin.jira.HostJiraLicenseManager;
import standin.jira.HostMailQueue;
import standin.jira.HostMailServer;
import standin.jira.HostMailServerManager;
import standin.jira.HostMailSettings;
import standin.jira.HostNotificationSchemeManager;
import standin.jira.HostOfBizDelegator;
import standin.jira.HostPermissions;
import standin.jira.HostRendererManager;
import standin.jira.HostServiceManager;
import standin.jira.HostTemplateContextFactory;
import standin.jira.HostTimeZoneManager;
import standin.jira.HostUserProfiles;
import standin.jira.HostUserSearch;
import standin.jira.HostWebResourceManager;
import standin.jira.IssueProperties;
import standin.jira.ProjectRoles;
import standin.jira.Watchers;
import standin.jira.HostApplicationProperties;
import standin.jira.HostAuthenticationContext;
import standin.jira.HostDateTimeFormatter;
import standin.jira.HostEventPublisher;
import standin.jira.HostScheduler;
import standin.jira.Issues;
import standin.jira.Projects;
import standin.jira.Users;

/* The Jira stand-in: the host's components, the seed data, HTTP on localhost and the plug-ins loaded from their descriptors. */
public class JiraHost {
    private static final Logger log = LoggerFactory.getLogger(JiraHost.class);
    /* activeobjects 0.8.2 logs each SQL statement at INFO through java.util.logging */
    private static final java.util.logging.Logger ACTIVE_OBJECTS_LOG = java.util.logging.Logger.getLogger("net.java.ao");

    private final Settings settings;
    private final Users users = new Users();
    private final Projects projects = new Projects();
    private final CustomFields customFields = new CustomFields();
    private final HostEventPublisher eventPublisher = new HostEventPublisher();
    private final Issues issues = new Issues(customFields, eventPublisher);
    private final HostAuthenticationContext authenticationContext = new HostAuthenticationContext();
    private final HostDateTimeFormatter dateTimeFormatter = new HostDateTimeFormatter(users);
    private final HostApplicationProperties applicationProperties;
    private final HostScheduler scheduler = new HostScheduler();
    private final EventTypes eventTypes = new EventTypes();
    private final Workflows workflows = new Workflows();
    private final GenericApplicationContext components = new GenericApplicationContext();
    private final List<Plugin> plugins = new ArrayList<>();
    private final Dispatcher dispatcher = new Dispatcher();
    private AsteriskStandIn asterisk;
    private Server server;
    private ServletContextHandler web;
    private String baseUrl;

    private JiraHost(Settings settings) {
        this.settings = settings;
        this.applicationProperties = new HostApplicationProperties(settings.getHome());
    }

    public static JiraHost start(Settings settings) throws Exception {
        ACTIVE_OBJECTS_LOG.setLevel(Level.WARNING);
        JiraHost host = new JiraHost(settings);
        try {
            host.startUp();
        } catch (Exception | Error e) {
            host.stop();
            throw e;
        }
        return host;
    }

    private void startUp() throws Exception {
        settings.getHome().mkdirs();
        Seed.read(settings.getSeedFile()).apply(this);
        HostPermissions permissions = new HostPermissions(users, projects);
        ChangeHistory changeHistory = new ChangeHistory();
        Attachments attachments = new Attachments(issues, users, applicationProperties, eventPublisher);
        Watchers watchers = new Watchers(eventPublisher);
        HostMailServer mailServer = new HostMailServer(applicationProperties);
        HostAvatars avatars = new HostAvatars(users, applicationProperties);
        for (Object component : new Object[]{users, projects, customFields, eventPublisher, issues, authenticationContext,
                dateTimeFormatter, applicationProperties, scheduler, eventTypes, permissions, new ProjectRoles(projects),
                new HostUserSearch(users, projects, permissions), new HostFieldManager(customFields), new HostIssueTypeManager(projects),
                new HostTimeZoneManager(authenticationContext), new HostJiraLicenseManager(applicationProperties), new HostClusterManager(),
                changeHistory, attachments, new HostAttachmentService(attachments, issues, permissions),
                new HostOfBizDelegator(attachments, issues, changeHistory), new Comments(issues, users, eventPublisher, authenticationContext),
                new IssueProperties(issues, permissions), watchers, new HostRendererManager(), new HostIssueEventManager(eventPublisher),
                mailServer, new HostMailServerManager(mailServer), new HostMailQueue(), new HostMailSettings(),
                new HostNotificationSchemeManager(users, watchers), new HostTemplateContextFactory(applicationProperties),
                workflows, avatars, new HostUserProfiles(users), new HostActivityService(), new HostServiceManager(),
                new HostWebResourceManager(), new BotoCssInliner(), new HostCaches(), new HostClusterLocks(), new HostPlugins(this), new HostTransactionSupport(this::getDatabases)}) {
            // Components are registered by simple class name in a Spring context, not in Jira's
            // Pico container, so two components with one simple name would fail to register here.
            components.getBeanFactory().registerSingleton(component.getClass().getSimpleName(), component);
        }
        components.refresh();
        ComponentAccessor.initialiseWorker(new ComponentAccessor.Worker() {
            public <T> T getComponent(Class<T> type) {
                return components.getBeanProvider(type).getIfAvailable();
            }
        });
        if (settings.getAsteriskPort() > 0) {
            asterisk = new AsteriskStandIn(settings.getAsteriskPort(), settings.getAsteriskControlPort(),
                    settings.getAsteriskLogin(), settings.getAsteriskSecret(), settings.getAsteriskContext());
            asterisk.start();
        }
        startHttp();
        components.getBeanFactory().registerSingleton("servletContext", getServletContext());
        // The base URL is overwritten with the bound port at every start, where Jira keeps the one
        // an administrator set.
        applicationProperties.setString(APKeys.JIRA_BASEURL, baseUrl);
        // Only the operations of JiraRestApi are served under /rest/api/2, a small part of Jira's
        // REST API.
        dispatcher.register("/rest/api/2", new RestModule(Collections.<Class<?>>singleton(JiraRestApi.class),
                components.getAutowireCapableBeanFactory(), JiraHost.class.getClassLoader(), authenticationContext, getServletContext()));
        for (File file : settings.getPlugins()) {
            plugins.add(Plugin.enable(this, file));
        }
        for (Plugin plugin : plugins) {
            plugin.started();
        }
        log.info("Jira stand-in started at {} with {} plug-in(s)", baseUrl, plugins.size());
    }

    private void startHttp() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(settings.getHttpPort());
        server.addConnector(connector);
        web = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        web.setContextPath("/");
        web.addFilter(new FilterHolder(new AuthFilter(users, authenticationContext)), "/*", EnumSet.of(DispatcherType.REQUEST));
        web.addServlet(new ServletHolder(dispatcher), "/*");
        new Pages(this).register(dispatcher);
        server.setHandler(web);
        server.start();
        baseUrl = "http://localhost:" + connector.getLocalPort();
    }

    public void stop() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (Plugin plugin : reversed) {
            plugin.disable();
        }
        plugins.clear();
        scheduler.shutdown();
        if (asterisk != null) {
            asterisk.stop();
        }
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            log.warn("HTTP server did not stop", e);
        }
        components.close();
    }

    private List<HostActiveObjects> getDatabases() {
        List<HostActiveObjects> databases = new ArrayList<>();
        for (Plugin plugin : plugins) {
            if (plugin.getActiveObjects() != null) {
                databases.add(plugin.getActiveObjects());
            }
        }
        return databases;
    }

    List<Plugin> getPlugins() {
        return plugins;
    }

    public Plugin getPlugin(String key) {
        for (Plugin plugin : plugins) {
            if (plugin.getKey().equals(key)) {
                return plugin;
            }
        }
        return null;
    }

    public AsteriskStandIn getAsterisk() {
        return asterisk;
    }

    public HostScheduler getScheduler() {
        return scheduler;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Settings getSettings() {
        return settings;
    }

    public GenericApplicationContext getComponents() {
        return components;
    }

    javax.servlet.ServletContext getServletContext() {
        return web.getServletContext();
    }

    Dispatcher getDispatcher() {
        return dispatcher;
    }

    public Users getUsers() {
        return users;
    }

    public Projects getProjects() {
        return projects;
    }

    public CustomFields getCustomFields() {
        return customFields;
    }

    public Issues getIssues() {
        return issues;
    }

    public EventTypes getEventTypes() {
        return eventTypes;
    }

    Workflows getWorkflows() {
        return workflows;
    }

    /* a host component by type, e.g. Attachments, Comments, HostMailServer */
    public <T> T getComponent(Class<T> type) {
        return components.getBean(type);
    }

    public HostEventPublisher getEventPublisher() {
        return eventPublisher;
    }

    public HostAuthenticationContext getAuthenticationContext() {
        return authenticationContext;
    }
}
