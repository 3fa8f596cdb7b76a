/*
 * Patterns are fixed in code rather than read from Jira's look-and-feel settings, and the default
 * zone is the JVM's.
 */
package standin.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

/* Dates as Jira shows them (complete style "dd/MMM/yy h:mm a", date style "dd/MMM/yy", time style "h:mm a"), in the time
   zone and language of the user they are formatted for. */
public class HostDateTimeFormatter implements DateTimeFormatterFactory, DateTimeFormatter {
    private static final String COMPLETE_FORMAT = "dd/MMM/yy h:mm a";
    private final Users users;
    private final ZoneId zone;
    private final Locale locale;
    private final String pattern;

    public HostDateTimeFormatter(Users users) {
        this(users, ZoneId.systemDefault(), Locale.ENGLISH, COMPLETE_FORMAT);
    }

    private HostDateTimeFormatter(Users users, ZoneId zone, Locale locale, String pattern) {
        this.users = users;
        this.zone = zone;
        this.locale = locale;
        this.pattern = pattern;
    }

    @Override
    public DateTimeFormatter formatter() {
        return new HostDateTimeFormatter(users);
    }

    @Override
    public DateTimeFormatter forUser(User user) {
        HostUser hostUser = user == null ? null : users.getUserByName(user.getName());
        return hostUser == null ? this : new HostDateTimeFormatter(users, hostUser.getTimeZone(), hostUser.getLocale(), pattern);
    }

    @Override
    public DateTimeFormatter forLoggedInUser() {
        JiraAuthenticationContext context = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        ApplicationUser user = context == null ? null : context.getLoggedInUser();
        return user == null ? this : forUser(user.getDirectoryUser());
    }

    @Override
    public DateTimeFormatter withStyle(DateTimeStyle style) {
        String stylePattern;
        switch (style) {
            case DATE:
                stylePattern = "dd/MMM/yy";
                break;
            case TIME:
                stylePattern = "h:mm a";
                break;
            // Styles other than DATE and TIME, such as RELATIVE, fall back to the complete
            // pattern, which Jira formats differently.
            default:
                stylePattern = COMPLETE_FORMAT;
        }
        return new HostDateTimeFormatter(users, zone, locale, stylePattern);
    }

    @Override
    public String getFormatHint() {
        return pattern;
    }

    @Override
    public String format(Date date) {
        return date == null ? null : java.time.format.DateTimeFormatter.ofPattern(pattern, locale).withZone(zone).format(date.toInstant());
    }
}
