package standin.jira;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.TimeZone;

/* Time zones of the Jira stand-in: the logged-in user's own (seed "timeZone"); anonymous or without one: the system's. */
public class HostTimeZoneManager implements TimeZoneManager {
    private final JiraAuthenticationContext authenticationContext;

    public HostTimeZoneManager(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    @Override
    public TimeZone getLoggedInUserTimeZone() {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        return user instanceof HostUser && ((HostUser) user).getTimeZone() != null
                ? TimeZone.getTimeZone(((HostUser) user).getTimeZone()) : TimeZone.getDefault();
    }
}
