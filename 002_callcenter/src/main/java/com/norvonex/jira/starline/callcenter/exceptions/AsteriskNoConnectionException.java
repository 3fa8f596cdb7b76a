/*
 * A checked exception that stores the Asterisk manager connection state passed to it. It sets no
 * message and no cause.
 */
package com.norvonex.jira.starline.callcenter.exceptions;

import org.asteriskjava.manager.ManagerConnectionState;

public class AsteriskNoConnectionException extends Exception {

    private ManagerConnectionState state;

    public AsteriskNoConnectionException(ManagerConnectionState state) {
        this.state = state;
    }
}
