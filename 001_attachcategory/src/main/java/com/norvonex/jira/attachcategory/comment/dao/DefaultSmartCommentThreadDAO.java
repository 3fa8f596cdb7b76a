/*
 * Allocates comment thread IDs by inserting an empty row into the thread table through Active
 * Objects.
 */
package com.norvonex.jira.attachcategory.comment.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.comment.entity.ao.AOSmartCommentThread;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultSmartCommentThreadDAO implements SmartCommentThreadDAO {

    private ActiveObjects ao;

    @Autowired
    public DefaultSmartCommentThreadDAO(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public int createThread() {
        // The new row carries only its generated ID, which is returned for storing in a comment's
        // CONVERSATION column.
        return ao.create(AOSmartCommentThread.class).getID();
    }
}
