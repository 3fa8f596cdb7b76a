package com.norvonex.jira.attachcategory.comment.event;

import com.norvonex.jira.attachcategory.comment.entity.SmartComment;

/**
 * The common event type the publisher accepts; each implementation exposes the comment it
 * concerns.
 */
public interface SmartCommentEvent {

    /**
     * Returns SmartComment associated with event
     */
    SmartComment getSmartComment();
}
