/*
 * Declares the Asterisk operations the plugin uses: registering event listeners, requesting a
 * channel dump without blocking, originating a call from an operator's SIP line to a client
 * number, and pausing or resuming that line in queues.
 */
package com.norvonex.jira.starline.callcenter.asterisk;

import com.norvonex.jira.starline.callcenter.exceptions.AsteriskNoConnectionException;

import java.io.IOException;

import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.response.ManagerResponse;

public interface AsteriskService {
    void addEventListener(ManagerEventListener eventListener);

    void removeEventListener(ManagerEventListener eventListener);

    void getChannelsInfoRequestThread();

    ManagerResponse call(String sip, String client) throws AsteriskNoConnectionException, IOException, TimeoutException;

    void pauseSip(String sip) throws IOException, TimeoutException;

    void unPauseSip(String sip) throws IOException, TimeoutException;
}
