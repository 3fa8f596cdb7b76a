package com.atlassian.jira.event.type;

/* Stand-in for Jira's EventType (stubs/): an issue event type (system or custom) and the system event type ids the
   host fires. */
public class EventType {
    public static final Long ISSUE_CREATED_ID = 1L;
    public static final Long ISSUE_UPDATED_ID = 2L;
    public static final Long ISSUE_COMMENTED_ID = 6L;
    public static final Long ISSUE_GENERICEVENT_ID = 13L;
    public static final String JIRA_SYSTEM_EVENT_TYPE = "jira.system.event.type";

    private final Long id;
    private final String name;
    private final String description;
    private final String type;

    public EventType(Long id, String name, String description, String type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public boolean isSystemEventType() {
        return JIRA_SYSTEM_EVENT_TYPE.equals(type);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EventType && ((EventType) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
