package com.atlassian.mail.server;

/* Stand-in for Atlassian Mail's MailServer (stubs/): an incoming or outgoing mail server. */
public interface MailServer {
    Long getId();

    String getName();

    String getHostname();

    String getUsername();
}
