/*
 * Implements AsteriskService over one asterisk-java ManagerConnection, built from the connection
 * settings at construction. Login waits for onStart, which hands the connection to an
 * AsteriskAuthorizationThread, and destroy stops that thread and logs off. Each call and pause
 * operation puts "SIP/" in front of the operator's number to form the channel or queue interface.
 * call refuses to send unless the connection is CONNECTED.
 */
package com.norvonex.jira.starline.callcenter.asterisk;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.norvonex.jira.starline.callcenter.exceptions.AsteriskNoConnectionException;
import com.norvonex.jira.starline.callcenter.helpers.SettingsHelper;
import com.norvonex.jira.starline.callcenter.settings.ConnectionSettings;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

import java.io.IOException;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.ManagerConnectionState;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.CoreShowChannelsAction;
import org.asteriskjava.manager.action.ManagerAction;
import org.asteriskjava.manager.action.OriginateAction;
import org.asteriskjava.manager.action.QueuePauseAction;
import org.asteriskjava.manager.response.ManagerResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class DefaultAsteriskService
        implements LifecycleAware, DisposableBean, AsteriskService {

    private static final Logger log = LoggerFactory.getLogger(DefaultAsteriskService.class);
    /**
     * Timeout in milliseconds passed when sending the originate action, so call waits up to 60
     * seconds for the response.
     */
    private static final int ANSWER_DELAY = 60000;
    private static final String CHANNEL_PREFIX = "SIP/";

    private ManagerConnection connection;
    private OperatingSettings operatingSettings;
    private ConnectionSettings connectionSettings;
    private AsteriskAuthorizationThread authorizationThread;

    public DefaultAsteriskService(SettingsHelper settingsHelper) {
        operatingSettings = settingsHelper.getOperatingSettings();
        connectionSettings = settingsHelper.getConnectionSettings();
        String host = connectionSettings.getAsteriskHost();
        int port = connectionSettings.getAsteriskPort();
        String login = connectionSettings.getAsteriskLogin();
        String password = connectionSettings.getAsteriskPassword();
        ManagerConnectionFactory factory = new ManagerConnectionFactory(host, port, login, password);
        // The connection is only created here, not logged in. Until the thread started by onStart
        // logs in, call throws AsteriskNoConnectionException.
        connection = factory.createManagerConnection();
    }

    public void addEventListener(ManagerEventListener eventListener) {
        connection.addEventListener(eventListener);
    }

    public void removeEventListener(ManagerEventListener eventListener) {
        connection.removeEventListener(eventListener);
    }

    /**
     * Sends CoreShowChannelsAction on a new thread so the caller, which may be the login thread or
     * an event listener, does not wait for it. The channel events it produces reach registered
     * listeners such as IntegrationService, and failures are only logged.
     */
    public void getChannelsInfoRequestThread() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    sendAction(new CoreShowChannelsAction());
                    log.debug("Channels info request");
                } catch (IOException | TimeoutException e) {
                    log.error("Channels request fails", e);
                }
            }
        }).start();
    }

    /**
     * Example: sip "101" and client "5551234" with dial prefix "9" give channel "SIP/101" and
     * extension "95551234" in the support context at priority 1, with caller ID "101".
     */
    public ManagerResponse call(String sip, String client) throws AsteriskNoConnectionException, IOException, TimeoutException {
        OriginateAction originateAction = new OriginateAction();
        originateAction.setChannel(CHANNEL_PREFIX + sip);
        originateAction.setContext(operatingSettings.getSupportContext());
        originateAction.setExten(connectionSettings.getAsteriskDialPrefix() + client);
        originateAction.setCallerId(sip);
        originateAction.setPriority(1);
        // Checked after the action is built but before anything is sent, so a disconnected service
        // fails at once with the current state instead of waiting out the timeout.
        if (connection.getState() != ManagerConnectionState.CONNECTED) {
            throw new AsteriskNoConnectionException(connection.getState());
        }
        return sendAction(originateAction, ANSWER_DELAY);
    }

    public void destroy() throws Exception {
        // authorizationThread is null if onStart never ran, and then there is nothing to stop.
        if (authorizationThread != null)
            authorizationThread.stop();
    }

    public void onStart() {
        authorizationThread = new AsteriskAuthorizationThread(connection, this);
        authorizationThread.start();
    }

    private ManagerResponse sendAction(ManagerAction managerAction) throws IOException, TimeoutException {
        return connection.sendAction(managerAction);
    }

    private ManagerResponse sendAction(ManagerAction managerAction, long timeout) throws IOException, TimeoutException {
        return connection.sendAction(managerAction, timeout);
    }

    public void pauseSip(String sip) throws IOException, TimeoutException {
        connection.sendAction(new QueuePauseAction(CHANNEL_PREFIX + sip));
        log.debug("Sip " + sip + ": Paused");
    }

    public void unPauseSip(String sip) throws IOException, TimeoutException {
        // The false flag makes this QueuePauseAction resume the interface, while the one-argument
        // form in pauseSip pauses it.
        connection.sendAction(new QueuePauseAction(CHANNEL_PREFIX + sip, false));
        log.debug("Sip " + sip + ": Unpaused");
    }
}
