/*
 * Logs an Asterisk manager connection in on a background thread, retrying every 10 seconds until
 * login succeeds or the thread is retired. start() creates the thread and records it in
 * authThread. run() keeps looping only while the connection is not CONNECTED and it is still the
 * recorded thread, and after a successful login it asks AsteriskService for a channel dump. stop()
 * clears authThread and logs off.
 */
package com.norvonex.jira.starline.callcenter.asterisk;

import java.io.IOException;

import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionState;
import org.asteriskjava.manager.TimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskAuthorizationThread
        implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(AsteriskAuthorizationThread.class);
    private ManagerConnection connection;
    private AsteriskService asteriskService;
    /**
     * Volatile so that the null written by stop() from another thread is seen by the loop in
     * run(). A loop that is sleeping only notices it after its current 10-second wait.
     */
    private volatile Thread authThread;

    public AsteriskAuthorizationThread(ManagerConnection connection, AsteriskService asteriskService) {
        this.connection = connection;
        this.asteriskService = asteriskService;
    }

    public void run() {
        log.debug("Start Asterisk Service");
        try {
            while ((connection.getState() != ManagerConnectionState.CONNECTED) && (Thread.currentThread() == authThread))
                try {
                    connection.login();
                    log.debug("Asterisk Service started");
                    asteriskService.getChannelsInfoRequestThread();
                    return;
                } catch (IOException | AuthenticationFailedException | TimeoutException e) {
                    log.error("Asterisk Service not started", e);
                    log.debug("Wait before reconnection");
                    Thread.sleep(10000L);
                }
        } catch (InterruptedException e) {
            log.error("Error wait", e);
        }
    }

    public void start() {
        authThread = new Thread(this);
        authThread.start();
    }

    public void stop() {
        log.debug("Stop Asterisk Service");
        authThread = null;
        try {
            connection.logoff();
        } catch (IllegalStateException e) {
            log.error("Error stopped Asterisk Service", e);
        } finally {
            log.debug("Asterisk Service stopped");
        }
    }
}
