package standin.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;

import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

/* Dates as Jira shows them ("dd/MMM/yy h:mm a"), in the time zone and language of the user they are formatted for. */
public class HostDateTimeFormatter implements DateTimeFormatterFactory, DateTimeFormatter {
    private static final String COMPLETE_FORMAT = "dd/MMM/yy h:mm a";
    private final Users users;
    private final ZoneId zone;
    private final Locale locale;

    public HostDateTimeFormatter(Users users) {
        this(users, ZoneId.systemDefault(), Locale.ENGLISH);
    }

    private HostDateTimeFormatter(Users users, ZoneId zone, Locale locale) {
        this.users = users;
        this.zone = zone;
        this.locale = locale;
    }

    @Override
    public DateTimeFormatter formatter() {
        return new HostDateTimeFormatter(users);
    }

    @Override
    public DateTimeFormatter forUser(User user) {
        HostUser hostUser = user == null ? null : users.getUserByName(user.getName());
        return hostUser == null ? this : new HostDateTimeFormatter(users, hostUser.getTimeZone(), hostUser.getLocale());
    }

    @Override
    public String format(Date date) {
        return date == null ? null : java.time.format.DateTimeFormatter.ofPattern(COMPLETE_FORMAT, locale).withZone(zone).format(date.toInstant());
    }
}
