/*
 * Declares the issue-level attachment operations: adding temporary attachments from JSON to an
 * issue or to a cache, moving attachments into a category or into an archive there, cleanup,
 * lookups of category and latest attachment id, and building SmartAttachmentData. Results of the
 * changing operations are wrapped in ServiceResult<Boolean>.
 */
package com.norvonex.jira.attachcategory.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.ServiceResult;
import com.norvonex.jira.attachcategory.entity.SmartAttachmentData;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Scheme;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nonnull;

public interface IssueAttachmentService {
    ServiceResult<Boolean> addTempAttachmentsFromJSON(Issue issue, ApplicationUser user, String tmpAttachmentJSON);

    ServiceResult<Boolean> addTempAttachmentsFromJSONToCache(Project project, Long issueTypeId, ApplicationUser user, String issueSummary, String tempAttachmentsJson);

    ServiceResult<Boolean> moveAttachmentIdsToCategory(Collection<Long> attachmentIds, Integer categoryId, Issue issue, ApplicationUser user);

    /**
     * Takes attachment ids and document ids separately, together with a target category and an
     * archive name.
     */
    ServiceResult<Boolean> moveAttachmentsAndDocumentsToArchiveInCategory(
            Collection<Long> attachmentIds, Collection<Integer> documentIds,
            Integer categoryId, String archiveName, Issue issue, ApplicationUser user);

    void cleanupInappropriateAttachments(Issue issue);

    SmartAttachmentData getSmartAttachmentData(@Nonnull Issue issue);

    SmartAttachmentData getSmartAttachmentData(Issue issue, ApplicationUser user);

    SmartAttachmentData getSmartAttachmentData(Scheme scheme, @Nonnull Issue issue, @Nonnull ApplicationUser user);

    Optional<Integer> getAttachmentCategoryId(Issue issue, long attachmentId);

    Optional<Long> getLatestAttachIdByAttachName(Issue issue, String attachmentName);

    void removeAttachmentIds(Collection<Long> attachmentIds);
}
