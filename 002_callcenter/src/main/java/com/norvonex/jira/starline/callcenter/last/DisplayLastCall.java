/*
 * Turns one stored LastCall into display-ready strings for the last-calls panel. The constructor
 * formats the received date for the viewing user and resolves the client number through the
 * searcher into a profile link when the client is found. It also turns the call's own issue key
 * and each linked issue key into links through LinkHelper. All the work happens once in the
 * constructor, and the getters only return the cached results, so a template reads them without
 * further lookups.
 */
package com.norvonex.jira.starline.callcenter.last;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.norvonex.jira.starline.callcenter.clients.CallcenterSearcher;
import com.norvonex.jira.starline.callcenter.clients.Client;
import com.norvonex.jira.starline.callcenter.exceptions.NotFoundFieldException;
import com.norvonex.jira.starline.callcenter.helpers.LinkHelper;
import com.norvonex.jira.starline.callcenter.last.ao.IssueWithCall;
import com.norvonex.jira.starline.callcenter.last.ao.LastCall;
import com.norvonex.jira.starline.callcenter.operators.CallDirection;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayLastCall {
    public static final Logger log = LoggerFactory.getLogger(DisplayLastCall.class);
    private String date;
    private String clientInfo;
    private CallDirection direction;
    private String issueKey;
    private List<String> linkIssueKeys = new ArrayList<String>();

    public DisplayLastCall(LastCall call, CallcenterSearcher searcher, DateTimeFormatter formatter, LinkHelper linkHelper, User user) {
        date = formatter.format(call.getDateReceived());
        try {
            Client client = searcher.searchClient(call.getClientNumber(), user);
            if (client.isFound()) {
                // A found client shows as the number plus a link, for example "123, <link>". An
                // unfound client shows the bare number, and a missing field falls back to "N/A".
                clientInfo = call.getClientNumber() + ", " + linkHelper.getSimpleLink(client.getProfileLink(), client.getSummary());
            } else {
                clientInfo = call.getClientNumber();
            }
        } catch (NotFoundFieldException e) {
            log.error("Not found field", e);
            clientInfo = "N/A";
        }
        direction = call.getDirection();
        // A null issue key becomes an empty string rather than a link, so templates need no null
        // check.
        issueKey = call.getIssueKey() == null ? "" : linkHelper.getLinkIssueByKey(call.getIssueKey());
        // Linked issue links follow the order of the array returned by the one-to-many accessor.
        for (IssueWithCall issueWithCall : call.getIssuesWithCall()) {
            linkIssueKeys.add(linkHelper.getLinkIssueByKey(issueWithCall.getIssueKey()));
        }
    }

    public String getDate() {
        return date;
    }

    public String getClientInfo() {
        return clientInfo;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public List<String> getLinkIssueKeys() {
        return linkIssueKeys;
    }
}
