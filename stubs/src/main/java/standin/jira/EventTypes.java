package standin.jira;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/* Issue event types of the Jira stand-in: Jira's system ones (ids 1-17) and the custom ones added (ids from 10000). */
public class EventTypes implements EventTypeManager {
    private static final String[] SYSTEM = {"Issue Created", "Issue Updated", "Issue Assigned", "Issue Resolved", "Issue Closed",
            "Issue Commented", "Issue Reopened", "Issue Deleted", "Issue Moved", "Work Logged On Issue", "Work Started On Issue",
            "Work Stopped On Issue", "Generic Event", "Issue Comment Edited", "Issue Worklog Updated", "Issue Worklog Deleted",
            "Issue Comment Deleted"};
    private final Map<Long, EventType> eventTypes = new ConcurrentSkipListMap<>();
    private final AtomicLong ids = new AtomicLong(10000);

    public EventTypes() {
        for (int i = 0; i < SYSTEM.length; i++) {
            long id = i + 1;
            eventTypes.put(id, new EventType(id, SYSTEM[i], "This is the '" + SYSTEM[i].toLowerCase() + "' event type.",
                    EventType.JIRA_SYSTEM_EVENT_TYPE));
        }
    }

    /* adds a custom event type; names are unique, ignoring case */
    public synchronized EventType addEventType(String name, String description) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("An event type needs a name");
        }
        for (EventType eventType : eventTypes.values()) {
            if (eventType.getName().equalsIgnoreCase(name.trim())) {
                throw new IllegalArgumentException("An event type named '" + name + "' exists already");
            }
        }
        EventType eventType = new EventType(ids.getAndIncrement(), name.trim(), description, null);
        eventTypes.put(eventType.getId(), eventType);
        return eventType;
    }

    /* by id */
    @Override
    public Collection<EventType> getEventTypes() {
        return new ArrayList<>(eventTypes.values());
    }

    @Override
    public boolean isEventTypeExists(Long eventTypeId) {
        return eventTypeId != null && eventTypes.containsKey(eventTypeId);
    }
}
