package standin.host;

import com.atlassian.jira.plugin.ComponentClassManager;
import com.atlassian.plugin.PluginAccessor;

/* The plug-in system as the plug-ins see it: the enabled plug-ins, and classes loaded from Jira or any of them. */
class HostPlugins implements PluginAccessor, ComponentClassManager {
    private final JiraHost host;

    HostPlugins(JiraHost host) {
        this.host = host;
    }

    @Override
    public com.atlassian.plugin.Plugin getEnabledPlugin(String pluginKey) {
        return host.getPlugin(pluginKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Class<T> loadClass(String className) throws ClassNotFoundException {
        for (Plugin plugin : host.getPlugins()) {
            try {
                return (Class<T>) plugin.getClassLoader().loadClass(className);
            } catch (ClassNotFoundException e) {
                // not in this plug-in
            }
        }
        return (Class<T>) Class.forName(className);
    }
}
