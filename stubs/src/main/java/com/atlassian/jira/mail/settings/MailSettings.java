package com.atlassian.jira.mail.settings;

/* Stand-in for Jira's MailSettings (stubs/): whether outgoing and incoming mail are switched off. */
public interface MailSettings {
    Send send();

    Fetch fetch();

    interface Send {
        boolean isDisabled();
    }

    interface Fetch {
        boolean isDisabled();
    }
}
