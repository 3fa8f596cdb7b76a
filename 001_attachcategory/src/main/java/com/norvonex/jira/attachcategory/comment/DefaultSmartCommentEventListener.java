/*
 * Forwards each added-comment event to SmartCommentNotificationService. The listener registers
 * itself with DefaultSmartCommentService inside its own constructor, so building this component is
 * all the wiring needed. From then on, every comment added through that service triggers a
 * notification on the same thread.
 */
package com.norvonex.jira.attachcategory.comment;

import com.norvonex.jira.attachcategory.comment.entity.SmartComment;
import com.norvonex.jira.attachcategory.comment.event.SmartCommentAddedEvent;
import com.norvonex.jira.attachcategory.comment.event.SmartCommentEventListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultSmartCommentEventListener implements SmartCommentEventListener {

    private SmartCommentNotificationService notificationService;

    @Autowired
    public DefaultSmartCommentEventListener(DefaultSmartCommentService smartCommentService,
                                            SmartCommentNotificationService notificationService) {
        // Assigned before registering, so the field is set before the service can hand this
        // listener any event.
        this.notificationService = notificationService;
        smartCommentService.registerListener(this);
    }

    @Override
    public void onCommentAdded(SmartCommentAddedEvent smartCommentAddedEvent) {
        SmartComment smartComment = smartCommentAddedEvent.getSmartComment();
        notificationService.notifyOnCommentAdded(smartComment);
    }
}
