package com.atlassian.mail.queue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

/* Stand-in for Atlassian Mail's SingleMailQueueItem (stubs/): one mail, sent through the default SMTP server. */
public class SingleMailQueueItem implements MailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }

    @Override
    public void send() throws MailException {
        // With no default server this stub throws MailException, whereas the library's item logs a
        // warning and returns without sending.
        MailServerManager mailServerManager = ComponentAccessor.getMailServerManager();
        SMTPMailServer server = mailServerManager == null ? null : mailServerManager.getDefaultSMTPMailServer();
        if (server == null) {
            throw new MailException("No default SMTP mail server is defined");
        }
        server.send(email);
    }

    @Override
    public String toString() {
        return email.toString();
    }
}
