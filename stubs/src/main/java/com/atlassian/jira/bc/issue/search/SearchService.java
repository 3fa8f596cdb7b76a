package com.atlassian.jira.bc.issue.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/* Stand-in for Jira's SearchService (stubs/). */
public interface SearchService {
    SearchResults search(User searcher, Query query, PagerFilter pager) throws SearchException;
}
