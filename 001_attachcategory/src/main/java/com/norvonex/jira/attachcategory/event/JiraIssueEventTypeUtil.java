package com.norvonex.jira.attachcategory.event;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The Jira event types an administrator may choose on the events page (SmartAttachmentsEventsAction).
 */
@Component
public class JiraIssueEventTypeUtil {

    private final EventTypeManager eventTypeManager;

    @Autowired
    public JiraIssueEventTypeUtil(@ComponentImport EventTypeManager eventTypeManager) {
        this.eventTypeManager = eventTypeManager;
    }

    /**
     * @return the "Generic Event" and all event types that are not Jira's own (custom event types),
     * the choices for the events this plug-in fires
     */
    public List<EventType> getJiraNotSystemGenericEventTypes() {
        // Generic Event is itself a system type, so it needs its own test to be listed beside the
        // custom types.
        return eventTypeManager.getEventTypes()
                .stream()
                .filter(eventType -> EventType.ISSUE_GENERICEVENT_ID.equals(eventType.getId())
                        || !eventType.isSystemEventType())
                .collect(Collectors.toList());
    }

    /**
     * @return all event types that are not Jira's own (custom event types)
     */
    public List<EventType> getJiraNotSystemEventTypes() {
        // The same list without Generic Event.
        return eventTypeManager.getEventTypes()
                .stream()
                .filter(eventType -> !eventType.isSystemEventType())
                .collect(Collectors.toList());
    }
}
