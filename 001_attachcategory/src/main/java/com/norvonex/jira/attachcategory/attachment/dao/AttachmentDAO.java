/*
 * Defines the storage operations for records that link an issue's attachment to a category, also
 * carrying project and issue ids. Reads return single rows, id lists or a per-issue map; writes
 * add, recategorize or delete rows in bulk.
 */
package com.norvonex.jira.attachcategory.attachment.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.jira.attachcategory.attachment.entity.AOAttachment;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Every method runs inside an ActiveObjects transaction, so a bulk recategorization commits all
 * its saves or none.
 */
@Transactional
public interface AttachmentDAO {
    Optional<AOAttachment> getAOAttachmentByAttachmentId(long attachmentId);

    void streamAOAttachmentByAttachmentIds(Collection<Long> attachmentIds, Consumer<AOAttachment> consumer);

    List<Long> getAttachmentIds(long issueId);

    List<Long> getAttachmentIds(long issueId, Collection<Integer> categoryIds);

    Map<Long, Integer> getCategoryIdByAttachmentId(long issueId);

    void addAttachmentId(long projectId, long issueId, long attachmentId, int targetCategoryId);

    void removeAttachmentIds(Collection<Long> attachmentIds);

    void removeCategoryAttachmentIds(long issueId, int categoryId);

    List<Long> moveToCategory(Collection<Long> attachmentIds, int targetCategoryId);

    void removeAOAttachmentsByProjectIds(Collection<Long> projectIds);

    void removeAOAttachmentsByCategoryIds(Collection<Integer> categoryIds);
}
