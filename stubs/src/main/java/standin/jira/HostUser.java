/*
 * Users count as equal when their keys, the lower-cased names, are equal.
 */
package standin.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/* A user of the Jira stand-in: both the application user and its directory (crowd) user. */
public class HostUser implements ApplicationUser, User {
    private final String key;
    private final String name;
    private final String displayName;
    private final String emailAddress;
    private final String password;
    private final ZoneId timeZone;
    private final Locale locale;
    private final Set<String> groups = new TreeSet<>();
    /**
     * Properties live only in memory here; Jira keeps user properties in its database.
     */
    private final PropertySet properties = new MemoryPropertySet();

    public HostUser(String name, String password, String displayName, String emailAddress, ZoneId timeZone, Locale locale) {
        this.key = name.toLowerCase(Locale.ROOT);
        this.name = name;
        this.password = password;
        this.displayName = displayName == null ? name : displayName;
        this.emailAddress = emailAddress;
        this.timeZone = timeZone;
        this.locale = locale;
        properties.init(new HashMap<>(), new HashMap<>());
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Returns itself; Jira gives a separate crowd user object.
     */
    public User getDirectoryUser() {
        return this;
    }

    public ZoneId getTimeZone() {
        return timeZone;
    }

    public Locale getLocale() {
        return locale;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public PropertySet getProperties() {
        return properties;
    }

    boolean checkPassword(String candidate) {
        return password != null && password.equals(candidate);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostUser && ((HostUser) other).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
