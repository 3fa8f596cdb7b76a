/*
 * Only three of the library's methods are declared.
 */
package com.atlassian.mail.server;

import com.atlassian.mail.MailException;

/* Stand-in for Atlassian Mail's MailServerManager (stubs/). */
public interface MailServerManager {
    MailServer getMailServer(Long id) throws MailException;

    boolean isDefaultSMTPMailServerDefined();

    SMTPMailServer getDefaultSMTPMailServer();
}
