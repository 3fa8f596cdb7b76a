package com.norvonex.jira.starline.callcenter.notifications;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.norvonex.jira.starline.callcenter.operators.OperatorService;
import com.norvonex.jira.starline.callcenter.operators.OperatorStatus;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationService {
    private static final Logger log = LoggerFactory.getLogger(NotificationService.class);

    // sip - channel
    private Multimap<String, Channel> operators = HashMultimap.create();
    private OperatorService operatorService;
    private Gson gson = new Gson();

    public NotificationService(OperatorService operatorService) {
        this.operatorService = operatorService;
    }

    public synchronized void addChannel(String operatorName, Channel channel) {
        String sip = operatorService.getSip(operatorName);
        operators.put(sip, channel);
        OperatorStatus status = operatorService.getSipStatus(sip);
        log.debug("Sip " + sip + ": Add new channel");
        if (status.isRingInbox()) {
            showRingingDialog(sip, status.getClientNumber());
        }
        if (status.isBusy() || status.isRingOutbox()) {
            showHideConversationDialog(sip, status.getClientNumber());
        }
    }

    public synchronized void removeChannel(Channel channel) {
        for (String sip : operators.keySet()) {
            if (operators.get(sip).remove(channel)) {
                log.debug("Sip " + sip + ": Closed channel");
                break;
            }
        }
    }

    public void showRingingDialog(String sip, String client) {
        sendMessage(sip, new NotificationToWebClient(NotificationType.RINGING, client));
        log.debug("Sip " + sip + ": Show ringing dialog, " + client);
    }

    public void showConversationDialog(String sip, String client) {
        sendMessage(sip, new NotificationToWebClient(NotificationType.CONVERSATION, client));
        log.debug("Sip " + sip + ": Show conversation dialog, " + client);
    }

    public void showHideConversationDialog(String sip, String client) {
        sendMessage(sip, new NotificationToWebClient(NotificationType.HIDDEN_CONVERSATION, client));
        log.debug("Sip " + sip + ": Show hide conversation dialog, " + client);
    }

    public void clean(String sip) {
        sendMessage(sip, new NotificationToWebClient(NotificationType.CLEAN, null));
        log.debug("Sip " + sip + ": Clean all dialog");
    }

    public synchronized void deleteMissedCall(String number) {
        for (String operator : operators.keySet()) {
            sendMessage(operator, new NotificationToWebClient(NotificationType.DELETE_MISSED, number));
        }
    }

    private synchronized void sendMessage(String sip, NotificationToWebClient notification) {
        if (operators.containsKey(sip)) {
            for (Channel channel : operators.get(sip)) {
                channel.write(new TextWebSocketFrame(gson.toJson(notification)));
            }
        }
    }
}
