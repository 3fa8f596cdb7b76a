package standin.jira;

import com.atlassian.jira.mail.settings.MailSettings;

/* Jira's mail settings in the stand-in: sending and fetching mail are both switched on. */
public class HostMailSettings implements MailSettings {
    @Override
    public Send send() {
        return () -> false;
    }

    @Override
    public Fetch fetch() {
        return () -> false;
    }
}
