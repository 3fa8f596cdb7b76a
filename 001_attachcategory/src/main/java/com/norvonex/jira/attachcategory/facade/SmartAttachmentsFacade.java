/*
 * Contract for the attachment-category feature. It covers scheme administration (list, look up by
 * name or project, create, update, copy, delete) and the contents of an issue's categories:
 * documents and their revisions, per-user temporary attachments, zip archiving and renaming.
 * Lookups return Optional rather than null. Failures are reported as SmartAttachmentsException,
 * which is unchecked, so its throws clauses do not force callers to catch it. Acting users are
 * passed in explicitly rather than read from context.
 */
package com.norvonex.jira.attachcategory.facade;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.facade.entity.config.CategoryConfig;
import com.norvonex.jira.attachcategory.facade.entity.config.Scheme;
import com.norvonex.jira.attachcategory.facade.entity.issue.AttachmentCategories;
import com.norvonex.jira.attachcategory.facade.entity.issue.Document;
import com.norvonex.jira.attachcategory.facade.entity.issue.TempAttachment;

import java.util.List;
import java.util.Optional;

public interface SmartAttachmentsFacade {

    List<Scheme> getSchemes();

    /**
     * An empty Optional signals that no scheme has the given name.
     */
    Optional<Scheme> getSchemeByName(String name);

    /**
     * A project may have no scheme, which is reported as an empty Optional rather than an
     * exception.
     */
    Optional<Scheme> getSchemeByProject(Project project) throws SmartAttachmentsException;

    boolean deleteScheme(Scheme scheme) throws SmartAttachmentsException;

    Scheme createScheme(String schemeName, ApplicationUser currentUser) throws SmartAttachmentsException;

    Scheme updateScheme(Scheme scheme, ApplicationUser currentUser) throws SmartAttachmentsException;

    /**
     * The source scheme is addressed by its int id, unlike updateScheme and deleteScheme, which
     * take a Scheme object.
     */
    Scheme copyScheme(int schemeId, String newName, ApplicationUser user) throws SmartAttachmentsException;

    CategoryConfig generateNewConfigCategory(String categoryNamePattern);

    AttachmentCategories getAttachmentCategories(Issue issue) throws SmartAttachmentsException;

    Document createDocument(Issue issue, int categoryId, String name, List<Attachment> attachments, ApplicationUser user) throws SmartAttachmentsException;

    /**
     * Declares no exception, unlike the other document operations.
     */
    void deleteDocument(int documentId);

    void addDocumentRevision(Issue issue, int documentId, Attachment attachment, ApplicationUser user) throws SmartAttachmentsException;

    /**
     * Takes only attachments, with no issue or user, so matching revisions are found from the
     * attachments alone.
     */
    void removeRevisionsFromDocuments(List<Attachment> attachments) throws SmartAttachmentsException;

    void addAttachmentsToCategory(Issue issue, int categoryId, List<Attachment> attachments, ApplicationUser user) throws SmartAttachmentsException;

    void addTempAttachmentsToCategory(Issue issue, int dstCategoryId, List<TempAttachment> tempAttachments) throws SmartAttachmentsException;

    TempAttachment generateTempAttachment(ApplicationUser user, String attachmentName) throws SmartAttachmentsException;

    void removeTempAttachmentsForUser(Issue issue, ApplicationUser user, int categoryId) throws SmartAttachmentsException;

    /**
     * Returns the created zip as an Attachment, together with category, document ids and user
     * context.
     */
    Attachment archiveAttachments(Issue issue, int categoryId, String zipName, List<Attachment> attachments, List<Integer> existingDocumentIds, ApplicationUser user) throws SmartAttachmentsException;

    Attachment renameAttachment(Attachment attachment, String newName, ApplicationUser user) throws SmartAttachmentsException;

    Document renameDocument(Issue issue, int categoryDocumentId, String newName) throws SmartAttachmentsException;
}
