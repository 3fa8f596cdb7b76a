package standin.jira;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* Jira's application properties (base URL), SAL's view of them, and Jira's home folder. */
public class HostApplicationProperties implements ApplicationProperties, com.atlassian.sal.api.ApplicationProperties, JiraHome {
    private static final Map<String, String> DEFAULTS = Map.of("jira.email.fromheader.format", "${fullname} (Jira)");
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    private final File home;

    public HostApplicationProperties(File home) {
        this.home = home;
    }

    public void setString(String key, String value) {
        properties.put(key, value);
    }

    @Override
    public String getString(String key) {
        return properties.get(key);
    }

    /* the set value, else Jira's default for the few keys that have one here */
    @Override
    public String getDefaultBackedString(String key) {
        String value = properties.get(key);
        return value != null ? value : DEFAULTS.get(key);
    }

    @Override
    public String getBaseUrl() {
        return properties.get("jira.baseurl");
    }

    @Override
    public String getHomePath() {
        return home.getAbsolutePath();
    }
}
