package com.atlassian.event.api;

/* Stand-in for Atlassian Event's EventPublisher (stubs/). */
public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
