/*
 * Immutable-by-convention event that carries the SmartComment it was created with and hands it
 * back to listeners.
 */
package com.norvonex.jira.attachcategory.comment.event;

import com.norvonex.jira.attachcategory.comment.entity.SmartComment;

public class SmartCommentAddedEvent implements SmartCommentEvent {

    private SmartComment smartComment;

    public SmartCommentAddedEvent(SmartComment smartComment) {
        this.smartComment = smartComment;
    }

    @Override
    public SmartComment getSmartComment() {
        return smartComment;
    }
}
