package com.atlassian.jira.event.type;

/* Stand-in for Jira's EventDispatchOption (stubs/): whether an issue change fires an event, and which. */
public interface EventDispatchOption {
    EventDispatchOption DO_NOT_DISPATCH = Factory.get(null);
    EventDispatchOption ISSUE_UPDATED = Factory.get(EventType.ISSUE_UPDATED_ID);

    boolean isEventBeingSent();

    Long getEventTypeId();

    final class Factory {
        private Factory() {
        }

        public static EventDispatchOption get(final Long eventTypeId) {
            return new EventDispatchOption() {
                public boolean isEventBeingSent() {
                    return eventTypeId != null;
                }

                public Long getEventTypeId() {
                    return eventTypeId;
                }
            };
        }
    }
}
