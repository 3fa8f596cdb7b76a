/*
 * Declares creation of a new comment thread, returning its ID.
 */
package com.norvonex.jira.attachcategory.comment.dao;

import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface SmartCommentThreadDAO {

    int createThread();
}
