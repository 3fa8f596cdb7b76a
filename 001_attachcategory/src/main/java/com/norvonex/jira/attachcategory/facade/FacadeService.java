/*
 * Carries out the facade's operations on schemes, categories, documents and attachments by
 * combining the plugin's managers and services, and turns their internal entities into facade
 * types through FacadeTransformer. Scheme updates and copies first take a named lock for the
 * scheme ID and release it in a finally block, so the two compete for the same lock. Document and
 * category methods read the issue's SmartAttachmentData, act through DocumentManager or
 * SmartAttachmentManager, and several read the data again afterwards to return the changed object.
 * Failures reach callers as SmartAttachmentsException.
 */
package com.norvonex.jira.attachcategory.facade;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.norvonex.jira.attachcategory.ServiceResult;
import com.norvonex.jira.attachcategory.attachment.IssueAttachmentService;
import com.norvonex.jira.attachcategory.attachment.SmartAttachmentManager;
import com.norvonex.jira.attachcategory.document.DocumentManager;
import com.norvonex.jira.attachcategory.document.SmartDocument;
import com.norvonex.jira.attachcategory.entity.SmartAttachmentData;
import com.norvonex.jira.attachcategory.entity.SmartCategory;
import com.norvonex.jira.attachcategory.facade.entity.config.Scheme;
import com.norvonex.jira.attachcategory.facade.entity.issue.AttachmentCategories;
import com.norvonex.jira.attachcategory.facade.entity.issue.Document;
import com.norvonex.jira.attachcategory.facade.entity.issue.TempAttachment;
import com.norvonex.jira.attachcategory.lock.LockService;
import com.norvonex.jira.attachcategory.lock.dto.LockResult;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryService;
import com.norvonex.jira.attachcategory.scheme.controller.CategoryException;
import com.norvonex.jira.attachcategory.scheme.controller.SchemeException;
import com.norvonex.jira.attachcategory.scheme.dao.entity.CategoryEntity;
import com.norvonex.jira.attachcategory.scheme.dao.entity.SchemeEntity;
import com.norvonex.jira.attachcategory.util.AttachmentUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.val;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FacadeService {
    private LockService lockService;
    private DocumentManager documentManager;
    private AttachmentManager attachmentManager;
    private FacadeTransformer facadeTransformer;
    private SchemeCategoryManager schemeCategoryManager;
    private SchemeCategoryService schemeCategoryService;
    private SmartAttachmentManager smartAttachmentManager;
    private IssueAttachmentService issueAttachmentService;
    /**
     * Used only to name the default category of a newly created scheme.
     */
    private I18nResolver i18n;

    @Autowired
    public FacadeService(LockService lockService,
                         DocumentManager documentManager,
                         @ComponentImport AttachmentManager attachmentManager,
                         FacadeTransformer facadeTransformer,
                         SchemeCategoryManager schemeCategoryManager,
                         SchemeCategoryService schemeCategoryService,
                         SmartAttachmentManager smartAttachmentManager,
                         IssueAttachmentService issueAttachmentService,
                         @ComponentImport I18nResolver i18n) {
        this.lockService = lockService;
        this.documentManager = documentManager;
        this.attachmentManager = attachmentManager;
        this.facadeTransformer = facadeTransformer;
        this.schemeCategoryManager = schemeCategoryManager;
        this.schemeCategoryService = schemeCategoryService;
        this.smartAttachmentManager = smartAttachmentManager;
        this.issueAttachmentService = issueAttachmentService;
        this.i18n = i18n;
    }

    List<Scheme> getSchemes() {
        return schemeCategoryManager.getSchemes().stream().map(facadeTransformer::toScheme).collect(Collectors.toList());
    }

    Optional<Scheme> getSchemeByName(String name) {
        return schemeCategoryManager.findSchemeByName(name).map(facadeTransformer::toScheme);
    }

    /**
     * project must be non-null; the facade checks that before calling.
     */
    Optional<Scheme> getSchemeByProject(Project project) {
        return schemeCategoryManager.getSchemeByProjectId(project.getId()).map(facadeTransformer::toScheme);
    }

    /**
     * Returns true when no scheme has this ID, since nothing is left to delete, false when the
     * stored scheme still has projects, and otherwise whatever the manager's delete returns; the
     * project check uses the stored scheme, not the projects on the passed object.
     */
    boolean deleteScheme(Scheme scheme) {
        return schemeCategoryManager.getScheme(scheme.getId()).map(schemeOriginal -> {
            if (schemeOriginal.getProjects().isEmpty()) return schemeCategoryManager.deleteScheme(scheme.getId());
            return false;
        }).orElse(true);
    }

    /**
     * Creation is skipped when a scheme with this name exists, so repeating the call with one name
     * returns the existing scheme unchanged.
     */
    Scheme createNewScheme(String name, String userKey) throws SchemeException {
        return schemeCategoryManager.findSchemeByName(name).map(facadeTransformer::toScheme).orElseGet(() -> {
            // Each new scheme starts with exactly one category, flagged as default and named from
            // the i18n key.
            CategoryEntity defCategory = CategoryEntity.builder().defaultCategory(true).name(i18n.getText("attach.cat.no-cat")).build();
            List<CategoryEntity> categories = new ArrayList<>();
            categories.add(defCategory);
            SchemeEntity schemeEntity = SchemeEntity.builder().
                    name(name).
                    lastModifiedUserKey(userKey).
                    categories(categories).build();
            return facadeTransformer.toScheme(schemeCategoryService.createScheme(schemeEntity, null));
        });
    }

    Scheme updateScheme(Scheme scheme, String userKey) {
        // The lock is taken before the try, so a failed lock throws without reaching the finally
        // and nothing is released.
        val lockResult = getLockForSchemeUpdate(scheme.getId(), userKey);
        if (!lockResult.isSuccess())
            throw new SmartAttachmentsException("Cannot lock a scheme for update");
        // One timestamp is taken here and handed to the transformer together with the user key.
        long lastModified = System.currentTimeMillis();
        val entity = facadeTransformer.toSchemeEntity(scheme, userKey, lastModified);
        try {
            // Projects are updated only after the scheme update returned a value, and the scheme
            // is then read again so the result comes from after the project change; if that read
            // finds nothing, the update's own result is returned.
            return schemeCategoryService.updateScheme(entity).map(updatedScheme -> {
                schemeCategoryService.updateSchemeProjects(scheme.getId(), scheme.getProjects(), userKey);
                return facadeTransformer.toScheme(schemeCategoryManager.getScheme(scheme.getId()).orElse(updatedScheme));
            }).orElseThrow(() -> new SmartAttachmentsException("Oops! Cannot update scheme..."));
        } catch (SchemeException | CategoryException e) {
            throw new SmartAttachmentsException(e.getMessage());
        } finally {
            lockService.releaseLock(lockResult.getInfo().getHash());
        }
    }

    /**
     * Locks the source scheme's ID with the same key pattern and purpose as updateScheme, so a
     * copy and an update of one scheme contend for one lock.
     */
    Scheme copy(int schemeId, String newName, String userKey) {
        val lockResult = getLockForSchemeUpdate(schemeId, userKey);
        if (lockResult.isSuccess()) {
            try {
                return schemeCategoryService.copyScheme(schemeId, newName, userKey)
                        .map(scheme -> facadeTransformer.toScheme(scheme))
                        .orElseThrow(() -> new SmartAttachmentsException("Oops! Cannot copy scheme..."));
            } catch (SchemeException | CategoryException e) {
                throw new SmartAttachmentsException(e.getMessage());
            } finally {
                lockService.releaseLock(lockResult.getInfo().getHash());
            }
        } else {
            throw new SmartAttachmentsException("Cannot lock a scheme for copying");
        }
    }

    AttachmentCategories getAttachmentCategories(Issue issue) {
        return facadeTransformer.toAttachmentCategories(issueAttachmentService.getSmartAttachmentData(issue));
    }

    Document createDocument(Issue issue, int categoryId, String name, List<Attachment> attachments, ApplicationUser user) {
        final SmartAttachmentData smartAttachmentData = issueAttachmentService.getSmartAttachmentData(issue);
        final SmartCategory smartCategory = smartAttachmentData.getSmartCategory(categoryId).orElseThrow(() -> new SmartAttachmentsException("Cannot found a category with id = " + categoryId));
        // Names are compared ignoring case, so with a document "Spec" in the category, a new one
        // named "spec" is rejected.
        val documentExists = smartCategory.getDocuments().stream().anyMatch(document -> document.getViewName().equalsIgnoreCase(name));
        if(documentExists){throw new SmartAttachmentsException("A document with this name already exists."); }
        // Each given attachment must already belong to this category, judged by the attachments'
        // equals; one outside it fails the whole call before anything is created.
        if (!smartCategory.getAttachments().containsAll(attachments)) {
            throw new SmartAttachmentsException("There are not all attachments available for making a document.");
        }
        final List<Long> attachmentIds = attachments.stream().map(Attachment::getId).collect(Collectors.toList());
        final int documentId = documentManager.createDocument(issue.getId(), name, attachmentIds, user);
        // The data is loaded again because the object read above does not contain the new
        // document; if the new ID is not found under this category, the call fails even though the
        // document was already created.
        return issueAttachmentService.getSmartAttachmentData(issue).getSmartCategory(categoryId)
                .flatMap(category -> category.getDocument(documentId))
                .map(facadeTransformer::toDocument)
                .orElseThrow(() -> new SmartAttachmentsException("Cannot find a created document."));
    }

    /**
     * An unknown document ID does nothing; otherwise the document is handled by removing the
     * revisions of all its attachment IDs, with no separate call for the document itself.
     */
    void deleteDocument(int documentId) {
        documentManager.getSmartDocumentByDocumentId(documentId).ifPresent(smartDocument -> documentManager.removeRevisions(smartDocument.getAttachmentIds()));
    }

    void deleteDocumentRevisions(List<Attachment> attachments) {
        // Empty input returns before the ID list is built, so the manager is not called with an
        // empty list.
        if (attachments.isEmpty()) {
            return;
        }
        final List<Long> attachmentIds = attachments.stream().map(Attachment::getId).collect(Collectors.toList());
        documentManager.removeRevisions(attachmentIds);
    }

    /**
     * Three cases: the attachment already belongs to this document, so nothing changes; it belongs
     * to another document, so the call fails; or it has no document and becomes a new revision.
     * E.g. with attachment 12 in document 3, documentId 3 returns at once and 4 throws.
     */
    void addDocumentRevision(Issue issue, int documentId, Attachment attachment, ApplicationUser user) {
        Optional<SmartDocument> smartDocument = documentManager.getSmartDocumentByAttachmentId(attachment.getId());
        if(smartDocument.isPresent() && smartDocument.get().getDocumentId() == documentId) return;
        if(smartDocument.isPresent()){throw new SmartAttachmentsException("Cannot use the attachment because there is document with it."); }
        documentManager.createRevisionByAttachmentId(issue.getId(), documentId, attachment.getId(), user);
    }

    void addAttachmentIntoCategory(Issue issue, int categoryId, List<Attachment> attachments, ApplicationUser user) {
        // Empty lists, and category IDs not found for this issue, return without effect and
        // without an error.
        if (attachments.isEmpty()) return;
        schemeCategoryManager.getCategoryById(categoryId, issue).ifPresent(category -> {
            Collection<Long> attachmentIds = AttachmentUtil.getIdsFromAttachments(attachments);
            // The IDs are removed through the manager first, then added under the resolved
            // category with the issue's project and issue IDs.
            smartAttachmentManager.removeAttachmentIds(attachmentIds);
            smartAttachmentManager.addAttachmentIds(issue.getProjectId(), issue.getId(), category, attachmentIds, user);
        });
    }

    void addTempAttachments(Issue issue, int categoryId, List<TempAttachment> tempAttachments) {
        if(tempAttachments.isEmpty()){ return; }

        // An unknown category returns silently, like an empty list, instead of throwing.
        if (!schemeCategoryManager.getCategoryById(categoryId, issue).isPresent()) return;

        Long issueId = issue.getId();

        // Entries whose name is blank after trimming or whose user name is empty are skipped; the
        // rest are stored one by one with the untrimmed name.
        tempAttachments.stream().filter(attachment -> !attachment.getName().trim().isEmpty() && !attachment.getUserName().isEmpty()).forEach(attachment -> smartAttachmentManager.addTempAttachment(issueId, categoryId, attachment.getName(), attachment.getUserName()));
    }

    void removeUserTempAttachments(Issue issue, ApplicationUser user, int categoryId) {
        smartAttachmentManager.removeUserTempAttachments(issue.getId(), categoryId, user.getUsername());
    }

    Document renameDocument(Issue issue, int documentId, String newName) {
        // The rename runs before the lookup, so if no category then holds the document the call
        // throws but the new name stays; findAny returns one match if several categories list the
        // ID.
        documentManager.renameDocument(documentId, newName);
        SmartAttachmentData smartAttachmentData = issueAttachmentService.getSmartAttachmentData(issue);
        return smartAttachmentData.getSmartCategories()
                .stream()
                .map(smartCategory -> smartCategory.getDocument(documentId))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(facadeTransformer::toDocument)
                .findAny()
                .orElseThrow(() -> new SmartAttachmentsException("Cannot find a document."));
    }

    Attachment archiveAttachments(Issue issue, int categoryId, String archiveName, List<Attachment> attachments, List<Integer> documentIds, ApplicationUser user) {
        // Either list may be empty but not both; e.g. no attachments with document IDs [5] is
        // accepted.
        if(attachments.isEmpty() && documentIds.isEmpty()){throw new SmartAttachmentsException("Params 'attachments' and 'documentIds' cannot be empty at the same time."); }
        // For categoryId 7 missing from the issue's scheme, the message reads "A category with ID
        // = 7 doesn't exist.".
        if (!schemeCategoryManager.getCategoryById(categoryId, issue).isPresent()) {
            throw new SmartAttachmentsException(String.format("A category with ID = %d doesn't exist.", categoryId));
        }

        Collection<Long> attachmentIds = AttachmentUtil.getIdsFromAttachments(attachments);
        ServiceResult result = issueAttachmentService.moveAttachmentsAndDocumentsToArchiveInCategory(attachmentIds, documentIds, categoryId, archiveName, issue, user);

        if (result.hasError()) {
            throw new SmartAttachmentsException("Cannot create an archive.");
        }

        // On success the result value is cast to Long and used as the ID of the created archive
        // attachment, which is then loaded and returned.
        Long archiveId = (Long) result.get();
        return attachmentManager.getAttachment(archiveId);
    }

    Attachment renameAttachment(Attachment attachment, String newName, ApplicationUser user){
        // Exact, case-sensitive comparison: the same name returns the given attachment with no
        // call, while "a.txt" to "A.txt" counts as a rename.
        if(attachment.getFilename().equals(newName)){return attachment; }
        Long attachmentId = attachment.getId();
        smartAttachmentManager.renameAttachment(attachmentId, newName, attachment.getIssue(), user);
        // The attachment is fetched again by ID so the returned object is read after the rename,
        // not the instance passed in.
        return attachmentManager.getAttachment(attachmentId);
    }

    private LockResult getLockForSchemeUpdate(int schemeId, String userKey) {
        // For scheme 5 the lock target is "SCHEME_5"; "update_scheme" is the purpose for both
        // update and copy.
        val targetLock = String.format("SCHEME_%d", schemeId);
        return lockService.tryToLock(targetLock, userKey, "update_scheme");
    }
}
