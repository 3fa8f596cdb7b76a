/*
 * Holds two lists of issue event type IDs, one for create events and one for update events, plus
 * one shared instance whose two lists start empty.
 */
package com.norvonex.jira.attachcategory.event.entity;

import java.util.LinkedList;
import java.util.List;

public class CustomIssueEventTypeIds {
    private List<Long> createIssueEventTypeIds;
    private List<Long> updateIssueEventTypeIds;

    /**
     * Built once through the private constructor, so both lists start as empty LinkedLists;
     * empty() returns this same object on every call, so anything changed through its setters or
     * lists is seen by every caller of empty().
     */
    private static final CustomIssueEventTypeIds EMPTY = new CustomIssueEventTypeIds();

    private CustomIssueEventTypeIds() {
        this.createIssueEventTypeIds = new LinkedList<>();
        this.updateIssueEventTypeIds = new LinkedList<>();
    }

    /**
     * Keeps the given list references as they are, with no copy and no null check.
     */
    public CustomIssueEventTypeIds(List<Long> createIssueEventTypeIds, List<Long> updateIssueEventTypeIds) {
        this.createIssueEventTypeIds = createIssueEventTypeIds;
        this.updateIssueEventTypeIds = updateIssueEventTypeIds;
    }

    public List<Long> getCreateIssueEventTypeIds() {
        return createIssueEventTypeIds;
    }

    public void setCreateIssueEventTypeIds(List<Long> createIssueEventTypeIds) {
        this.createIssueEventTypeIds = createIssueEventTypeIds;
    }

    public List<Long> getUpdateIssueEventTypeIds() {
        return updateIssueEventTypeIds;
    }

    public void setUpdateIssueEventTypeIds(List<Long> updateIssueEventTypeIds) {
        this.updateIssueEventTypeIds = updateIssueEventTypeIds;
    }

    public static CustomIssueEventTypeIds empty(){
        return EMPTY;
    }
}
