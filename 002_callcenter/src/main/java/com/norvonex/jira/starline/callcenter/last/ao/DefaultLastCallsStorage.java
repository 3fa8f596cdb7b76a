/*
 * Implements call storage on Active Objects. Calls are LastCall rows keyed by the call id taken
 * from operator status, and each linked issue is an IssueWithCall row pointing back to its call.
 * Every method wraps any failure, including lookup errors, in its own checked exception type.
 * saveCall does no duplicate check itself; LastCallsService calls isCall first so that one id does
 * not get a second row.
 */
package com.norvonex.jira.starline.callcenter.last.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.norvonex.jira.starline.callcenter.exceptions.GettingLastCallsException;
import com.norvonex.jira.starline.callcenter.exceptions.LastCallException;
import com.norvonex.jira.starline.callcenter.exceptions.LinkIssueWithCallException;
import com.norvonex.jira.starline.callcenter.exceptions.SaveCallException;
import com.norvonex.jira.starline.callcenter.helpers.SettingsHelper;
import com.norvonex.jira.starline.callcenter.operators.OperatorStatus;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLastCallsStorage implements LastCallsStorage {
    public static final Logger log = LoggerFactory.getLogger(DefaultLastCallsStorage.class);

    private ActiveObjects ao;
    private OperatingSettings settings;

    public DefaultLastCallsStorage(ActiveObjects ao, SettingsHelper settingsHelper) {
        // The settings object is fetched once here, and getLastCalls reads its limit on every
        // call.
        settings = settingsHelper.getOperatingSettings();
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
    public void linkIssueWithCall(String id, String issueKey) throws LinkIssueWithCallException {
        try {
            // Takes the first row matching the call id. If none exists, indexing the empty array
            // throws and the error surfaces as LinkIssueWithCallException, so saveCall must have
            // run for this id first.
            LastCall call = ao.find(LastCall.class, Query.select()
                    .where(AOFieldNames.CALL_ID + " = ?", id)
                    .limit(1))[0];
            // An issue already linked to this call is skipped, so repeated events for the same
            // issue add no duplicate rows.
            if (isNewIssue(call, issueKey)) {
                IssueWithCall issueWithCall = ao.create(IssueWithCall.class);
                // Setting the call reference is what makes this row appear in the call's
                // getIssuesWithCall.
                issueWithCall.setCall(call);
                issueWithCall.setIssueKey(issueKey);
                issueWithCall.save();
                log.debug("Link issue - " + issueKey + " with call: operator - " + call.getOperator() + ", client - " + call.getClientNumber());
            }
        } catch (Exception e) {
            throw new LinkIssueWithCallException(e);
        }
    }

    @Override
    public void saveCall(String operator, OperatorStatus status) throws SaveCallException {
        try {
            LastCall lastCall = ao.create(LastCall.class);
            lastCall.setCallId(status.getCallId());
            lastCall.setDirection(status.getDirection());
            lastCall.setOperator(operator);
            lastCall.setClientNumber(status.getClientNumber());
            // This issue key comes from the operator status and is separate from the issues linked
            // later through IssueWithCall.
            lastCall.setIssueKey(status.getIssueKey());
            lastCall.setDateReceived(status.getDateReceived());
            lastCall.save();
            log.debug("Save call: operator - " + operator + ", client - " + status.getClientNumber());
        } catch (Exception e) {
            throw new SaveCallException(e);
        }
    }

    @Override
    public List<LastCall> getLastCalls(String operator) throws GettingLastCallsException {
        try {
            return Lists.newArrayList(ao.find(LastCall.class, Query.select()
                    .where(AOFieldNames.OPERATOR + " = ?", operator)
                    .order(AOFieldNames.DATE_RECEIVED + " DESC")
                    .limit(settings.getLastCallsLimit())));
        } catch (Exception e) {
            throw new GettingLastCallsException(e);
        }
    }

    @Override
    public boolean isCall(String id) throws LastCallException {
        try {
            LastCall[] calls = ao.find(LastCall.class, Query.select()
                    .where(AOFieldNames.CALL_ID + " = ?", id)
                    .limit(1));
            // A null or empty result counts as no call.
            return calls != null && calls.length != 0;
        } catch (Exception e) {
            throw new LastCallException(e);
        }
    }

    /**
     * Keys are compared exactly with equals, so keys that differ only in case count as different
     * issues.
     */
    private boolean isNewIssue(LastCall call, String issueKey) {
        for(IssueWithCall issueWithCall : call.getIssuesWithCall()) {
            if(issueWithCall.getIssueKey().equals(issueKey)) {
                return false;
            }
        }
        return true;
    }
}
