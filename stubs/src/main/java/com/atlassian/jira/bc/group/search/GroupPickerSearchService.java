package com.atlassian.jira.bc.group.search;

import com.atlassian.crowd.embedded.api.Group;

import java.util.List;

/* Stand-in for Jira's GroupPickerSearchService (stubs/): groups whose name contains the query. */
public interface GroupPickerSearchService {
    List<Group> findGroups(String query);
}
