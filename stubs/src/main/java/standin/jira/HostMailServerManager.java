package standin.jira;

import com.atlassian.mail.server.MailServer;
import com.atlassian.mail.server.MailServerManager;

/* Jira's mail server configuration in the stand-in: one mail server, the default outgoing (SMTP) one. */
public class HostMailServerManager implements MailServerManager {
    private final HostMailServer defaultSmtpServer;

    public HostMailServerManager(HostMailServer defaultSmtpServer) {
        this.defaultSmtpServer = defaultSmtpServer;
    }

    @Override
    public MailServer getMailServer(Long id) {
        return defaultSmtpServer.getId().equals(id) ? defaultSmtpServer : null;
    }

    @Override
    public boolean isDefaultSMTPMailServerDefined() {
        return true;
    }

    @Override
    public HostMailServer getDefaultSMTPMailServer() {
        return defaultSmtpServer;
    }
}
