/*
 * Builds sender-related strings for outgoing mail: the From display text for a user, the From
 * address and the Reply-To address. getFromNameForUser fills the placeholders of a configured
 * header format with the user's name, address and address host. The two address methods share one
 * lookup of the default SMTP server, which yields nothing unless a default server is defined, and
 * fall back to the user's own address. getReplyTo also consults the mail settings, and offers the
 * SMTP default address only when MailHandlerManager reports a matching incoming server and handler
 * for that SMTP server.
 */
package com.norvonex.jira.attachcategory.mail;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.mail.settings.MailSettings;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.Users;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MailUtils {

    private MailServerManager serverManager;
    private I18nResolver i18nResolver;
    private ApplicationProperties applicationProperties;
    private MailSettings mailSettings;
    private MailHandlerManager mailHandlerManager;

    @Autowired
    public MailUtils(@ComponentImport MailServerManager serverManager,
                     @ComponentImport I18nResolver i18nResolver,
                     @JiraImport("com.atlassian.jira.config.properties.ApplicationProperties") ApplicationProperties applicationProperties,
                     @ComponentImport MailSettings mailSettings,
                     MailHandlerManager mailHandlerManager) {
        this.serverManager = serverManager;
        this.i18nResolver = i18nResolver;
        this.applicationProperties = applicationProperties;
        this.mailSettings = mailSettings;
        this.mailHandlerManager = mailHandlerManager;
    }

    public String getFromNameForUser(ApplicationUser sender) {
        // A missing format yields an empty string before any user data is read.
        String from = applicationProperties.getDefaultBackedString("jira.email.fromheader.format");
        if (from == null) return "";

        String name;
        String email;
        String hostname;

        // Anonymous senders get a localised placeholder name and an empty address and host.
        if (Users.isAnonymous(sender)) {
            name = i18nResolver.getText("attach.cat.file-viewer.sender.anonymous");
            email = hostname = "";
        } else {
            name = sender.getName();
            String fullName = sender.getDisplayName();
            // The display name wins when it is not blank; otherwise the login name is kept, and
            // when both are blank the name becomes empty.
            if (StringUtils.isBlank(fullName) && StringUtils.isBlank(name)) {
                name = "";
            } else if (!StringUtils.isBlank(fullName)) {
                name = fullName;
            }
            email = StringUtils.isBlank(sender.getEmailAddress()) ? "" : sender.getEmailAddress();

            // Takes the text after the first @. With an empty address, indexOf gives -1, so the
            // substring starts at 0 and the host is empty too, while an address without @ is used
            // whole; for a@b the host is b.
            hostname = email.substring(email.indexOf("@") + 1);
        }

        from = com.atlassian.core.util.StringUtils.replaceAll(from, "${fullname}", name);
        from = com.atlassian.core.util.StringUtils.replaceAll(from, "${email}", email);
        from = com.atlassian.core.util.StringUtils.replaceAll(from, "${email.hostname}", hostname);

        // Collapses any run of whitespace to one space, which tidies gaps left where a placeholder
        // was replaced by an empty value.
        from = from.replaceAll("\\s+", " ");
        return from;
    }

    /**
     * Prefers the default SMTP server's from address. With no server, or a null from address, it
     * falls back to the user's address, or to an empty string for an anonymous user or a blank
     * address.
     */
    public String getDefaultSMTPFromOrAuthorEmail(ApplicationUser user) {
        return getSMTPDefaultFrom()
                .orElseGet(() -> Users.isAnonymous(user) || StringUtils.isBlank(user.getEmailAddress())
                        ? ""
                        : user.getEmailAddress());
    }

    public String getReplyTo(ApplicationUser user) {
        // Disabling either sending or fetching skips the server lookup entirely.
        if (mailSettings.send().isDisabled() || mailSettings.fetch().isDisabled()) {
            return user.getEmailAddress();
        } else {
            // Each step can empty the Optional: no default server, no matching incoming handler,
            // or a null default from address all lead to the user's address.
            return getSMTPMailServer()
                    .filter(smtpMailServer -> mailHandlerManager.isExistEqualIncomingServerAndHandler(smtpMailServer))
                    .map(SMTPMailServer::getDefaultFrom)
                    .orElseGet(user::getEmailAddress);
        }
    }

    private Optional<String> getSMTPDefaultFrom() {
        return getSMTPMailServer().map(SMTPMailServer::getDefaultFrom);
    }

    /**
     * ofNullable keeps a defined but null server from becoming a present value.
     */
    private Optional<SMTPMailServer> getSMTPMailServer() {
        return serverManager.isDefaultSMTPMailServerDefined()
                ? Optional.ofNullable(serverManager.getDefaultSMTPMailServer())
                : Optional.empty();
    }

}
