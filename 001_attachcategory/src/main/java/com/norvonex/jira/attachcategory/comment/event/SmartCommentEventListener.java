package com.norvonex.jira.attachcategory.comment.event;

/**
 * Registered with SmartCommentEventPublisher.registerListener to be told when a comment is
 * created.
 */
public interface SmartCommentEventListener {

    /**
     * This method will be called when a SmartComment created.
     *
     * @param event contains information about the added comment.
     */
    void onCommentAdded(SmartCommentAddedEvent event);
}
