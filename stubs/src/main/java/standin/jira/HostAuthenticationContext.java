/*
 * The user is held per thread; the locale falls back to English, where Jira uses its configured
 * default locale.
 */
package standin.jira;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

/* The logged-in user of the current request thread; the locale is the user's (English when anonymous). */
public class HostAuthenticationContext implements JiraAuthenticationContext {
    private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();

    @Override
    public ApplicationUser getUser() {
        return user.get();
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return user.get();
    }

    @Override
    public void setLoggedInUser(ApplicationUser loggedInUser) {
        user.set(loggedInUser);
    }

    @Override
    public void clearLoggedInUser() {
        user.remove();
    }

    @Override
    public Locale getLocale() {
        ApplicationUser current = user.get();
        return current instanceof HostUser && ((HostUser) current).getLocale() != null ? ((HostUser) current).getLocale() : Locale.ENGLISH;
    }
}
