package com.atlassian.jira.event.type;

/* Stand-in for Jira's EventType (stubs/): the system event type ids the host fires. */
public class EventType {
    public static final Long ISSUE_CREATED_ID = 1L;
    public static final Long ISSUE_UPDATED_ID = 2L;
}
