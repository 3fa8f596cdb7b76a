package com.norvonex.jira.attachcategory.comment.event;

/**
 * Listeners registered here receive the published events; only a handler for added comments is
 * declared.
 */
public interface SmartCommentEventPublisher {

    /**
     * Registers a listener for SmartComment events
     */
    void registerListener(SmartCommentEventListener listener);

    /**
     * Publishes a SmartComment event
     */
    void publishSmartCommentEvent(SmartCommentEvent event);
}
