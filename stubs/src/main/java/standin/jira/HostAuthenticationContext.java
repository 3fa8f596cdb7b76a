package standin.jira;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

/* The logged-in user of the current request thread. */
public class HostAuthenticationContext implements JiraAuthenticationContext {
    private final ThreadLocal<HostUser> user = new ThreadLocal<>();

    @Override
    public ApplicationUser getUser() {
        return user.get();
    }

    public void setLoggedInUser(HostUser loggedInUser) {
        user.set(loggedInUser);
    }

    public void clearLoggedInUser() {
        user.remove();
    }
}
