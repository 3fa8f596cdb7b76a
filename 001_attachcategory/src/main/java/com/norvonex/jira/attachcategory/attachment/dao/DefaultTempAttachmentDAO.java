/*
 * Keeps per-user temporary attachment records in the AOTempAttachment table, each holding an
 * issue, category, user name, attachment name and optional parent id. Moves and name-based deletes
 * are limited to one issue, category and user. Lookups return names, full records or the users
 * holding records on an issue. The removeUserTempAttachment overloads clear a user's records for
 * one issue and category, for one issue, or for every issue.
 */
package com.norvonex.jira.attachcategory.attachment.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.attachment.entity.AOTempAttachment;
import com.norvonex.jira.attachcategory.util.AOUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultTempAttachmentDAO implements TempAttachmentDAO {

    private ActiveObjects ao;

    @Autowired
    public DefaultTempAttachmentDAO(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void addTempAttachment(long issueId, String userName, int categoryId, String attachmentName, Long parentId) {
        ao.create(AOTempAttachment.class
                , new DBParam("ISSUE_ID", issueId)
                , new DBParam("USER_NAME", userName)
                , new DBParam("CATEGORY_ID", categoryId)
                , new DBParam("ATTACHMENT_NAME", attachmentName)
                , new DBParam("PARENT_ID", parentId));
    }

    @Override
    public void moveToCategory(long issueId, int sourceCategoryId, int targetCategoryId, Collection<String> attachmentNames, String userName) {
        // An empty name list ends early, since an IN clause with no entries is not valid SQL.
        if (attachmentNames.isEmpty()) {
            return;
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(attachmentNames);
        String clause = "ISSUE_ID = ? AND CATEGORY_ID = ? AND USER_NAME = ? AND " +
                "ATTACHMENT_NAME IN (" + placeholderList + ")";
        // Parameter order follows the clause: issue, source category, user, then each name; for
        // issue 10, category 1, user u and names [a.txt], the values are 10, 1, u, a.txt.
        Object[] params = AOUtil.makeArray(issueId, sourceCategoryId, userName, attachmentNames);
        AOTempAttachment[] tempAttachments = ao.find(AOTempAttachment.class, clause, params);
        // Only rows still in the source category move; a name already in the target category, or
        // held by another user, is left unchanged.
        for (AOTempAttachment attachmentTemp : tempAttachments) {
            attachmentTemp.setCategoryId(targetCategoryId);
            attachmentTemp.save();
        }
    }

    @Override
    public void removeTempAttachmentsByNames(long issueId, int categoryId, Collection<String> attachmentNames, String userName) {
        if (attachmentNames.isEmpty()) {
            return;
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(attachmentNames);
        String clause = "ISSUE_ID = ? AND CATEGORY_ID = ? AND USER_NAME = ? AND " +
                "ATTACHMENT_NAME IN (" + placeholderList + ")";
        Object[] params = AOUtil.makeArray(issueId, categoryId, userName, attachmentNames);
        ao.deleteWithSQL(AOTempAttachment.class, clause, params);
    }

    @Override
    public void removeTempAttachment(int tempAttachmentId) {
        // Deletes by primary key with no issue or user filter.
        ao.deleteWithSQL(AOTempAttachment.class, "ID = ?", tempAttachmentId);
    }

    @Override
    public List<String> getTempAttachmentNames(long issueId, int categoryId, String userName) {
        String clause = "ISSUE_ID = ? AND CATEGORY_ID = ? AND USER_NAME = ?";
        // ID is selected along with ATTACHMENT_NAME so ActiveObjects can build the streamed
        // entities.
        Query query = Query.select("ID, ATTACHMENT_NAME").where(clause, issueId, categoryId, userName);
        List<String> attachmentNames = new LinkedList<>();
        ao.stream(AOTempAttachment.class, query, aoTempAttachment -> {
            attachmentNames.add(aoTempAttachment.getAttachmentName());
        });
        return attachmentNames;
    }

    @Override
    public List<AOTempAttachment> getTempAttachmentsForAllUsers(long issueId, int categoryId) {
        String clause = "ISSUE_ID = ? AND CATEGORY_ID = ?";
        Query query = Query.select(AOTempAttachment.ALL).where(clause, issueId, categoryId);
        return findTempAttachments(query);
    }

    @Override
    public List<String> getIssueTempAttachmentUserNames(long issueId) {
        // A set drops repeats, so a user with several rows appears once; the returned list has no
        // fixed order.
        Set<String> userNames = new HashSet<>();
        Query query = Query.select("ID, USER_NAME")
                .where("ISSUE_ID = ?", issueId);
        ao.stream(AOTempAttachment.class, query, aoTempAttachment -> {
            userNames.add(aoTempAttachment.getUserName());
        });
        return new ArrayList<>(userNames);
    }

    @Override
    public Optional<AOTempAttachment> getTempAttachment(long issueId, String attachmentName, String userName) {
        String clause = "ISSUE_ID = ? AND ATTACHMENT_NAME = ? AND USER_NAME = ?";
        // Matches across all categories of the issue; limit(1) keeps at most one record when
        // several categories hold the same name for this user.
        Query query = Query.select(AOTempAttachment.ALL).where(clause, issueId, attachmentName, userName).limit(1);
        return findTempAttachments(query).stream().findFirst();
    }

    @Override
    public void removeUserTempAttachment(long issueId, String userName) {
        ao.deleteWithSQL(AOTempAttachment.class, "ISSUE_ID = ? AND USER_NAME = ?", issueId, userName);
    }

    @Override
    public void removeUserTempAttachment(long issueId, int categoryId, String userName) {
        // Bind order is issue, user, category to match the clause, not the order of the method's
        // parameters.
        ao.deleteWithSQL(AOTempAttachment.class, "ISSUE_ID = ? AND USER_NAME = ? AND CATEGORY_ID = ?",
                issueId, userName, categoryId);
    }

    @Override
    public void removeUserTempAttachment(String userName) {
        // Removes the user's records on every issue.
        ao.deleteWithSQL(AOTempAttachment.class, "USER_NAME = ?", userName);
    }

    /**
     * Streams complete entities, so the query should select AOTempAttachment.ALL, as both callers
     * do.
     */
    private List<AOTempAttachment> findTempAttachments(Query query) {
        List<AOTempAttachment> aoTempAttachments = new LinkedList<>();
        ao.stream(AOTempAttachment.class, query, aoTempAttachments::add);
        return aoTempAttachments;
    }
}
