/*
 * Reports whether Jira has a mail-handling service configured to match a given outgoing SMTP
 * server. Services are kept only if their class extends AbstractMessageHandlingService. A match is
 * sought first by comparing each handler's catchemail parameter with the SMTP default sender, then
 * through each handler's incoming mail server. An incoming server matches when its username equals
 * the SMTP default sender, or when both servers are Gmail hosts, or both are Yahoo hosts, with the
 * same username. A class that cannot be loaded or a property that cannot be read is logged at info
 * level and counts as no match.
 */
package com.norvonex.jira.attachcategory.mail;

import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.ComponentClassManager;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.service.services.file.AbstractMessageHandlingService;
import com.atlassian.jira.service.util.ServiceUtils;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServer;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MailHandlerManager {
    private static final Logger log = LoggerFactory.getLogger(MailHandlerManager.class);
    private final ServiceManager serviceManager;
    private final ComponentClassManager componentClassManager;
    private final MailServerManager mailServerManager;

    /**
     * Only ServiceManager is injected. The class manager and the mail server manager are taken
     * from ComponentAccessor once, at construction.
     */
    @Autowired
    public MailHandlerManager(@ComponentImport ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
        this.componentClassManager = ComponentAccessor.getComponentClassManager();
        this.mailServerManager = ComponentAccessor.getMailServerManager();
    }

    public boolean isExistEqualIncomingServerAndHandler(SMTPMailServer smtpMailServer) {
        Collection<JiraServiceContainer> mailHandlers = getMailHandlers();
        if (mailHandlers.isEmpty()) {
            return false;
        }
        String defaultFrom = smtpMailServer.getDefaultFrom();
        return isExistMailHandlerWithSpecifiedCatchEmailAddress(mailHandlers, defaultFrom)
                || isExistMailServerOfHandlersWithEqualSMTPConfig(mailHandlers, smtpMailServer);
    }

    private Collection<JiraServiceContainer> getMailHandlers() {
        return serviceManager.getServices().stream()
                .filter(this::isMessageHandlingService)
                .collect(Collectors.toList());
    }

    /**
     * Loads the service class by name through the component class manager. A class that cannot be
     * found is treated as not a handler.
     */
    private boolean isMessageHandlingService(JiraServiceContainer jiraServiceContainer) {
        try {
            return AbstractMessageHandlingService.class.isAssignableFrom(componentClassManager.loadClass(jiraServiceContainer.getServiceClass()));
        } catch (ClassNotFoundException e) {
            log.info("Couldn't load service class of a JiraServiceContainer", e);
            return false;
        }
    }

    private boolean isExistMailHandlerWithSpecifiedCatchEmailAddress(Collection<JiraServiceContainer> mailHandlers, String defaultFromEmail) {
        return mailHandlers.stream()
                .anyMatch(service -> getCatchEmailAddressParam(service).equals(defaultFromEmail));
    }

    /**
     * Missing params, an unusable service or an absent catchemail key all give an empty string, so
     * this side of the comparison is never null.
     */
    private String getCatchEmailAddressParam(JiraServiceContainer serviceContainer) {
        return parseHandlerParams(serviceContainer)
                .map(handlerParams -> handlerParams.getOrDefault("catchemail", ""))
                .orElse("");
    }

    /**
     * Unusable services, an unreadable property and blank params all give an empty result.
     * Otherwise ServiceUtils turns the handler.params string into a key-value map.
     */
    private Optional<Map<String, String>> parseHandlerParams(JiraServiceContainer service) {
        if (!service.isUsable()) {
            return Optional.empty();
        }
        String params = null;
        try {
            params = service.getProperty("handler.params");
        } catch (ObjectConfigurationException e) {
            log.info("Couldn't get params from a JiraServiceContainer", e);
        }
        return StringUtils.isBlank(params) ? Optional.empty() : Optional.of(ServiceUtils.getParameterMap(params));
    }

    private boolean isExistMailServerOfHandlersWithEqualSMTPConfig(Collection<JiraServiceContainer> mailHandlers, SMTPMailServer smtpMailServer) {
        return getMailServersOfHandlers(mailHandlers).stream()
                .anyMatch(mailServer -> equalMailServersConfig(smtpMailServer, mailServer));
    }

    private List<MailServer> getMailServersOfHandlers(Collection<JiraServiceContainer> emailHandlers) {
        return emailHandlers.stream()
                .map(this::getMailServer)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * The popserver property holds the incoming server id as a number. A missing property, or an
     * id the mail server manager does not know, gives an empty result.
     */
    private Optional<MailServer> getMailServer(JiraServiceContainer service) {
        if (service.isUsable()) {
            try {
                String popserver = service.getProperty("popserver");
                if (popserver == null) {
                    return Optional.empty();
                }
                Long serverId = Long.parseLong(popserver);
                return Optional.ofNullable(mailServerManager.getMailServer(serverId));
            } catch (ObjectConfigurationException | MailException e) {
                log.info("Couldn't get an incoming mail server information from a JiraServiceContainer", e);
            }
        }
        return Optional.empty();
    }

    private boolean equalMailServersConfig(SMTPMailServer outgoingMailServer, MailServer incomingMailServer) {
        return isSMTPDefaultFromEqualIncomingUsername(outgoingMailServer, incomingMailServer)
                || areMailServersHaveSameGmailConfig(outgoingMailServer, incomingMailServer)
                || areMailServersHaveSameYahooConfig(outgoingMailServer, incomingMailServer);
    }

    /**
     * Compares the incoming account's username with the SMTP default sender address.
     */
    private boolean isSMTPDefaultFromEqualIncomingUsername(SMTPMailServer outgoingMailServer, MailServer incomingMailServer) {
        return incomingMailServer.getUsername().equals(outgoingMailServer.getDefaultFrom());
    }

    /**
     * Example: incoming imap.gmail.com and outgoing smtp.gmail.com with equal usernames match. The
     * host test is a suffix check on the hostname.
     */
    private boolean areMailServersHaveSameGmailConfig(SMTPMailServer outgoingMailServer, MailServer incomingMailServer) {
        return isGmailHost(incomingMailServer.getHostname())
                && isGmailHost(outgoingMailServer.getHostname())
                && incomingMailServer.getUsername().equals(outgoingMailServer.getUsername());
    }

    private boolean areMailServersHaveSameYahooConfig(SMTPMailServer outgoingMailServer, MailServer incomingMailServer) {
        return isYahooHost(incomingMailServer.getHostname())
                && isYahooHost(outgoingMailServer.getHostname())
                && incomingMailServer.getUsername().equals(outgoingMailServer.getUsername());
    }

    /**
     * Blank hosts are rejected before the suffix test, so a null hostname gives false instead of
     * an exception.
     */
    private boolean isGmailHost(String host) {
        return StringUtils.isNotBlank(host) && host.endsWith("gmail.com");
    }

    private boolean isYahooHost(String host) {
        return StringUtils.isNotBlank(host) && host.endsWith("yahoo.com");
    }
}
