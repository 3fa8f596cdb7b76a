/*
 * Turns Asterisk manager events into operator status changes and on-screen notifications. It
 * registers itself as a listener with AsteriskService when constructed and removes itself in
 * destroy. Extension status events for operators in the support context either reset the operator
 * to FREE or trigger a channel dump. The channel events from that dump drive a small state
 * machine, ringing then busy, recording the call direction and client number through
 * OperatorService.
 */
package com.norvonex.jira.starline.callcenter.asterisk;

import com.norvonex.jira.starline.callcenter.helpers.SettingsHelper;
import com.norvonex.jira.starline.callcenter.notifications.NotificationService;
import com.norvonex.jira.starline.callcenter.operators.CallDirection;
import com.norvonex.jira.starline.callcenter.operators.OperatorService;
import com.norvonex.jira.starline.callcenter.operators.OperatorStatus;
import com.norvonex.jira.starline.callcenter.operators.Status;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

import java.util.Date;

import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.event.CoreShowChannelEvent;
import org.asteriskjava.manager.event.ExtensionStatusEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class IntegrationService implements ManagerEventListener, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(IntegrationService.class);
    private static final int FREE_STATUS = 0;
    private NotificationService notificationService;
    private AsteriskService asteriskService;
    private OperatorService operatorService;
    private OperatingSettings settings;

    public IntegrationService(NotificationService notificationService, AsteriskService asteriskService, OperatorService operatorService, SettingsHelper settingsHelper) {
        this.notificationService = notificationService;
        this.operatorService = operatorService;
        this.asteriskService = asteriskService;
        settings = settingsHelper.getOperatingSettings();
        this.asteriskService.addEventListener(this);
    }

    public void onManagerEvent(ManagerEvent event) {
        try {
            // Any exception from the handlers, such as from a null context or state in an event,
            // is logged here and does not leave the listener. Other event types are ignored.
            if ((event instanceof CoreShowChannelEvent))
                processingChannelEvent((CoreShowChannelEvent) event);
            else if ((event instanceof ExtensionStatusEvent))
                processingStatusEvent((ExtensionStatusEvent) event);
        } catch (Exception e) {
            log.error("Asterisk Event Exception", e);
        }
    }

    public void destroy()
            throws Exception {
        log.debug("Stop Integration Service");
        asteriskService.removeEventListener(this);
        log.debug("Integration Service stopped");
    }

    private void processingChannelEvent(CoreShowChannelEvent channelEvent) {
        log.debug(channelEvent.toString());
        String eventContext = channelEvent.getContext();
        String supportContext = settings.getSupportContext();
        String sip = channelEvent.getCallerIdNum();
        // Only channels in the configured support context whose caller ID number is a known
        // operator SIP are handled. The caller ID number is treated as the operator's line.
        if (eventContext.equals(supportContext) && (operatorService.isContainedSip(sip))) {
            log.debug("Processing Channel Event");
            String id = channelEvent.getUniqueid();
            String client = channelEvent.getConnectedLineNum();
            String state = channelEvent.getChannelStateDesc();
            Date dateReceived = channelEvent.getDateReceived();
            OperatorStatus sipStatus = operatorService.getSipStatus(sip);
            // Down or Ringing marks an incoming ring unless the operator is already RING_INBOX, so
            // repeated dumps of the same ringing channel do not reopen the dialog. Any other
            // current status, including RING_OUTBOX, is replaced.
            if ((state.equals("Down") || (state.equals("Ringing"))) && (!sipStatus.isRingInbox())) {
                notificationService.showRingingDialog(sip, client);
                operatorService.updateStatusSip(sip, new OperatorStatus(Status.RING_INBOX, client, CallDirection.INBOX, dateReceived, id));
            } else if ((state.equals("Up")) || (state.equals("Ring"))) {
                if (sipStatus.isRingInbox()) {
                    notificationService.showConversationDialog(sip, client);
                    operatorService.updateStatusSip(sip, new OperatorStatus(Status.BUSY, client, CallDirection.INBOX, dateReceived, id));
                } else if (sipStatus.isRingOutbox()) {
                    notificationService.showConversationDialog(sip, sipStatus.getClientNumber());
                    operatorService.updateStatusSip(sip, new OperatorStatus(Status.BUSY, sipStatus.getClientNumber(), CallDirection.OUTBOX, dateReceived, id, sipStatus.getIssueKey()));
                } else if (sipStatus.isFree()) {
                    notificationService.showConversationDialog(sip, client);
                    operatorService.updateStatusSip(sip, new OperatorStatus(Status.BUSY, client, CallDirection.OUTBOX, dateReceived, id));
                }
            }
        }
    }

    private void processingStatusEvent(ExtensionStatusEvent statusEvent) {
        log.debug(statusEvent.toString());
        String eventContext = statusEvent.getContext();
        String supportContext = settings.getSupportContext();
        String sip = statusEvent.getExten();
        if (eventContext.equals(supportContext) && (operatorService.isContainedSip(sip))) {
            log.debug("Processing Status Event");
            // A FREE_STATUS extension clears the operator's notifications and resets them to FREE.
            // Any other status only requests a channel dump, and the CoreShowChannelEvents it
            // yields set the ringing or busy state in processingChannelEvent.
            if (statusEvent.getStatus() == FREE_STATUS) {
                notificationService.clean(sip);
                operatorService.updateStatusSip(sip, new OperatorStatus(Status.FREE));
            } else {
                asteriskService.getChannelsInfoRequestThread();
            }
        }
    }
}
