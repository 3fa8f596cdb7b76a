/*
 * Declares the store for per-user temporary attachment records on an issue, grouped by category
 * and identified by attachment name, with operations to add, recategorize, list and remove them.
 */
package com.norvonex.jira.attachcategory.attachment.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.jira.attachcategory.attachment.entity.AOTempAttachment;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Each method runs inside an ActiveObjects transaction, so a multi-row move commits as one unit.
 */
@Transactional
public interface TempAttachmentDAO {

    void addTempAttachment(long issueId, String userName, int categoryId, String attachmentName, Long parentId);

    void moveToCategory(long issueId, int sourceCategoryId, int targetCategoryId, Collection<String> attachmentNames, String userName);

    void removeTempAttachmentsByNames(long issueId, int categoryId, Collection<String> attachmentNames, String userName);

    void removeTempAttachment(int tempAttachmentId);

    List<String> getTempAttachmentNames(long issueId, int categoryId, String userName);

    List<AOTempAttachment> getTempAttachmentsForAllUsers(long issueId, int categoryId);

    List<String> getIssueTempAttachmentUserNames(long issueId);

    Optional<AOTempAttachment> getTempAttachment(long issueId, String attachmentName, String userName);

    /**
     * These overloads clear a user's records on one issue, on one issue and category, or on every
     * issue.
     */
    void removeUserTempAttachment(long issueId, String userName);

    void removeUserTempAttachment(long issueId, int categoryId, String userName);

    void removeUserTempAttachment(String userName);
}
