package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

/* Stand-in for Atlassian Mail's SMTPMailServer (stubs/). */
public interface SMTPMailServer extends MailServer {
    String getDefaultFrom();

    void send(Email email) throws MailException;
}
