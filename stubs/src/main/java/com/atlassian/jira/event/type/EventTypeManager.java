package com.atlassian.jira.event.type;

import java.util.Collection;

/* Stand-in for Jira's EventTypeManager (stubs/): the issue event types of this Jira. */
public interface EventTypeManager {
    Collection<EventType> getEventTypes();

    boolean isEventTypeExists(Long eventTypeId);
}
