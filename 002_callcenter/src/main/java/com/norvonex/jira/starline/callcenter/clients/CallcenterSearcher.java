/*
 * Runs Jira issue searches for a client number, with queries built by the JQL helper and run as
 * the given user. searchClient takes the first hit from getLastIssue and passes it to the client
 * helper, which builds the Client. searchIssues returns a page of up to 100 issues.
 * isPresentIssueAfterDate fetches a single hit only to read the match count. Every search failure
 * is logged and returned as an empty list, false or null, so callers never see a SearchException.
 */
package com.norvonex.jira.starline.callcenter.clients;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.google.common.collect.Iterables;
import com.norvonex.jira.starline.callcenter.exceptions.NotFoundFieldException;
import com.norvonex.jira.starline.callcenter.helpers.ClientHelper;
import com.norvonex.jira.starline.callcenter.helpers.JqlHelper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import net.java.ao.schema.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallcenterSearcher {
    private final static Logger log = LoggerFactory.getLogger(CallcenterSearcher.class);

    private SearchService searchService;
    private JqlHelper jqlHelper;
    private ClientHelper clientHelper;

    public CallcenterSearcher(SearchService searchService, JqlHelper jqlHelper, ClientHelper clientHelper) {
        this.jqlHelper = jqlHelper;
        this.searchService = searchService;
        this.clientHelper = clientHelper;
    }

    /**
     * The issue from getLastIssue may be null when nothing matched or the search failed, and it is
     * passed to the client helper as is; NotFoundFieldException can only come from that helper.
     */
    public Client searchClient(String clientNumber, User user) throws NotFoundFieldException {
        Issue clientTask = getLastIssue(clientNumber, user);
        return clientHelper.getClientFromIssue(clientNumber, clientTask, user);
    }

    @NotNull
    public List<Issue> searchIssues(String clientNumber, User user) {
        SearchResults searchResults;
        try {
            Query query = jqlHelper.getQuerySearchIssues(clientNumber);
            // PagerFilter(100) limits the result to the first 100 matches, so any further issues
            // are not returned.
            searchResults = searchService.search(user, query, new PagerFilter(100));
            return searchResults.getIssues();
        } catch (SearchException e) {
            log.error("Error search issues", e);
            return Collections.emptyList();
        }
    }

    public boolean isPresentIssueAfterDate(Date callCreated, String clientNumber, User user) {
        SearchResults searchResults;
        try {
            Query query = jqlHelper.getQuerySearchIssuesAfterDate(callCreated, clientNumber);
            // One result per page is enough here because getTotal reports the full number of
            // matches, not the size of the page.
            searchResults = searchService.search(user, query, new PagerFilter(1));
            return searchResults.getTotal() > 0;
        } catch (SearchException e) {
            log.error("Error search issues", e);
            return false;
        }
    }

    @Nullable
    public Issue getLastIssue(String clientNumber, User user) {
        SearchResults searchResults;
        try {
            Query query = jqlHelper.getQuerySearchIssues(clientNumber);
            searchResults = searchService.search(user, query, new PagerFilter(1));
            // getFirst returns null when the page is empty, so no match gives null, just as a
            // failed search does.
            return Iterables.getFirst(searchResults.getIssues(), null);
        } catch (SearchException e) {
            log.error("Error search issues", e);
            return null;
        }
    }
}
