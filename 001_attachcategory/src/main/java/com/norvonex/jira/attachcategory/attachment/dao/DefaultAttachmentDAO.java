/*
 * Implements the attachment-to-category store over ActiveObjects, turning each call into a query
 * or delete against the AOAttachment table. Bulk methods splice a placeholder list built from
 * their collection into an IN clause and bind the values as parameters. Most bulk methods return
 * early on empty input, since an empty IN list is not valid SQL. Reads that need few columns
 * stream rows into a local list or map.
 */
package com.norvonex.jira.attachcategory.attachment.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.attachment.entity.AOAttachment;
import com.norvonex.jira.attachcategory.util.AOUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultAttachmentDAO implements AttachmentDAO {

    private ActiveObjects ao;

    @Autowired
    public DefaultAttachmentDAO(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Optional<AOAttachment> getAOAttachmentByAttachmentId(long attachmentId) {
        Query query = Query.select()
                .where("ATTACHMENT_ID = ?", attachmentId);

        AOAttachment[] aoAttachments = ao.find(AOAttachment.class, query);
        // If several rows share the attachment id, the first one the query returns is used; the
        // query sets no order, so which row that is is not fixed.
        return aoAttachments.length > 0 ? Optional.of(aoAttachments[0]) : Optional.empty();
    }

    @Override
    public void streamAOAttachmentByAttachmentIds(Collection<Long> attachmentIds, Consumer<AOAttachment> consumer) {
        String placeHolder = AOUtil.getPlaceholderWithQuestionMarks(attachmentIds);
        Query query =
                Query.select(AOAttachment.ALL)
                        .from(AOAttachment.class)
                        .where("ATTACHMENT_ID IN (" + placeHolder + ")", attachmentIds.toArray());
        ao.stream(AOAttachment.class, query, consumer::accept);
    }

    @Override
    public List<Long> getAttachmentIds(long issueId) {
        // Only ID and ATTACHMENT_ID are loaded; ID stays in the select because ActiveObjects
        // builds each streamed entity around its primary key.
        Query query = Query.select("ID, ATTACHMENT_ID")
                .where("ISSUE_ID = ?", issueId);
        return findAttachmentIds(query);
    }

    @Override
    public List<Long> getAttachmentIds(long issueId, Collection<Integer> categoryIds) {
        // An empty category set returns an empty mutable list instead of issuing a query with an
        // empty IN list.
        if (categoryIds.isEmpty()) {
            return new ArrayList<>();
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(categoryIds);
        // The issue id goes first because the clause binds ISSUE_ID before the IN list; for issue
        // 10 and categories [2, 5] the parameters are 10, 2, 5.
        Object[] whereParams = AOUtil.makeArray(issueId, categoryIds);
        Query query = Query.select("ID, ATTACHMENT_ID")
                .where("ISSUE_ID = ? AND CATEGORY_ID IN (" + placeholderList + ")", whereParams);
        return findAttachmentIds(query);
    }

    @Override
    public Map<Long, Integer> getCategoryIdByAttachmentId(long issueId) {
        Map<Long, Integer> categoryIdByAttachmentId = new HashMap<>();
        Query query = Query.select("ID, ATTACHMENT_ID, CATEGORY_ID")
                .where("ISSUE_ID = ?", issueId);
        // An attachment id that appears on more than one row keeps the category of the last row
        // streamed.
        ao.stream(AOAttachment.class, query, aoAttachment -> {
            categoryIdByAttachmentId.put(aoAttachment.getAttachmentId(), aoAttachment.getCategoryId());
        });
        return categoryIdByAttachmentId;
    }

    @Override
    public void addAttachmentId(long projectId, long issueId, long attachmentId, int targetCategoryId) {
        // No existing row is checked, so calling this twice for one attachment leaves two rows.
        ao.create(AOAttachment.class,
                new DBParam("PROJECT_ID", projectId),
                new DBParam("ISSUE_ID", issueId),
                new DBParam("CATEGORY_ID", targetCategoryId),
                new DBParam("ATTACHMENT_ID", attachmentId));
    }

    @Override
    public void removeAttachmentIds(Collection<Long> attachmentIds) {
        if (attachmentIds.isEmpty()) {
            return;
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(attachmentIds);
        ao.deleteWithSQL(AOAttachment.class, "ATTACHMENT_ID IN (" + placeholderList + ")",
                AOUtil.toLongArray(attachmentIds));
    }

    @Override
    public void removeCategoryAttachmentIds(long issueId, int categoryId) {
        // Deletes rows of one category within one issue only; other issues using the same category
        // id are untouched.
        ao.deleteWithSQL(AOAttachment.class, "ISSUE_ID = ? AND CATEGORY_ID = ?", issueId, categoryId);
    }

    @Override
    public List<Long> moveToCategory(Collection<Long> attachmentIds, int targetCategoryId) {
        if (attachmentIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Collects only ids that actually have a row; for input [7, 8] where only 7 is stored, the
        // result is [7].
        List<Long> movedAttachmentIds = new LinkedList<>();
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(attachmentIds);
        Query query = Query.select()
                .where("ATTACHMENT_ID IN (" + placeholderList + ")", AOUtil.toLongArray(attachmentIds));
        for (AOAttachment aoAttachment : ao.find(AOAttachment.class, query)) {
            movedAttachmentIds.add(aoAttachment.getAttachmentId());
            // Each row is saved on its own, but all saves share the transaction around the DAO
            // method.
            aoAttachment.setCategoryId(targetCategoryId);
            aoAttachment.save();
        }
        return movedAttachmentIds;
    }

    @Override
    public void removeAOAttachmentsByProjectIds(Collection<Long> projectIds) {
        if (projectIds.isEmpty()) {
            return;
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(projectIds);
        // Clears every row of the listed projects, whatever their issue or category.
        ao.deleteWithSQL(AOAttachment.class, "PROJECT_ID IN (" + placeholderList + ")", AOUtil.toLongArray(projectIds));
    }

    @Override
    public void removeAOAttachmentsByCategoryIds(Collection<Integer> categoryIds) {
        if (categoryIds.isEmpty()) {
            return;
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(categoryIds);
        ao.deleteWithSQL(AOAttachment.class, "CATEGORY_ID IN (" + placeholderList + ")",
                AOUtil.toIntegerArray(categoryIds));
    }


    /**
     * Shared by both getAttachmentIds overloads; the query must select ATTACHMENT_ID, as that is
     * the only column read here.
     */
    private List<Long> findAttachmentIds(Query query) {
        List<Long> attachmentIds = new LinkedList<>();
        ao.stream(AOAttachment.class, query, aoAttachment -> {
            attachmentIds.add(aoAttachment.getAttachmentId());
        });
        return attachmentIds;
    }
}
