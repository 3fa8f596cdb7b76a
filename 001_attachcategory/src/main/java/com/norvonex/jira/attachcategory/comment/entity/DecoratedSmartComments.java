/*
 * Bundles a list of view comments with two display flags for whoever renders them.
 */
package com.norvonex.jira.attachcategory.comment.entity;

import java.util.List;

public class DecoratedSmartComments {
    /**
     * Held as given, not copied, so the getter returns the caller's own list.
     */
    private List<SmartComment> comments;
    /**
     * Boxed Boolean, so each flag may be null as well as true or false.
     */
    private Boolean canDeleteAll;
    private Boolean showNotificationInfoIcon;

    public DecoratedSmartComments(List<SmartComment> comments,
                                  Boolean canDeleteAll,
                                  Boolean showNotificationInfoIcon) {
        this.comments = comments;
        this.canDeleteAll = canDeleteAll;
        this.showNotificationInfoIcon = showNotificationInfoIcon;
    }

    public List<SmartComment> getComments() {
        return comments;
    }

    public Boolean getCanDeleteAll() {
        return canDeleteAll;
    }

    public Boolean getShowNotificationInfoIcon() {
        return showNotificationInfoIcon;
    }
}
