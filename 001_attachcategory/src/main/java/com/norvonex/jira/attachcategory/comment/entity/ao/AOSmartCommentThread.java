/*
 * Thread table whose rows hold only the generated ID, used as a comment's thread ID.
 */
package com.norvonex.jira.attachcategory.comment.entity.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("SMART_CONVERSATION")
public interface AOSmartCommentThread extends Entity {
}
