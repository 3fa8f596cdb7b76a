/*
 * Storage contract for recorded calls and their linked issues. The service uses it to save calls
 * and link issues, and the panel uses it to list recent calls. The @Transactional annotation has
 * Active Objects run each method in a transaction.
 */
package com.norvonex.jira.starline.callcenter.last.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.jira.starline.callcenter.exceptions.GettingLastCallsException;
import com.norvonex.jira.starline.callcenter.exceptions.LastCallException;
import com.norvonex.jira.starline.callcenter.exceptions.LinkIssueWithCallException;
import com.norvonex.jira.starline.callcenter.exceptions.SaveCallException;
import com.norvonex.jira.starline.callcenter.operators.OperatorStatus;

import java.util.List;

@Transactional
public interface LastCallsStorage {

    void linkIssueWithCall(String id, String issueKey) throws LinkIssueWithCallException;

    void saveCall(String operator, OperatorStatus status) throws SaveCallException;

    List<LastCall> getLastCalls(String operator) throws GettingLastCallsException;

    boolean isCall(String id) throws LastCallException;

}
