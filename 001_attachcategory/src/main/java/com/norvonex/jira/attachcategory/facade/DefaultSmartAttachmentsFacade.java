/*
 * Exposes the attachment category operations as an exported service: each public method checks its
 * arguments, then forwards to FacadeService, which does the work. Invalid input is rejected with
 * SmartAttachmentsException before anything is forwarded. The scheme methods that can raise
 * SchemeException rethrow it as SmartAttachmentsException built from its message. The class holds
 * no state besides the injected FacadeService, and two private checks supply the null messages for
 * issues and users.
 */
package com.norvonex.jira.attachcategory.facade;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.norvonex.jira.attachcategory.facade.entity.config.CategoryConfig;
import com.norvonex.jira.attachcategory.facade.entity.config.CategoryConfigImpl;
import com.norvonex.jira.attachcategory.facade.entity.config.Scheme;
import com.norvonex.jira.attachcategory.facade.entity.issue.AttachmentCategories;
import com.norvonex.jira.attachcategory.facade.entity.issue.Document;
import com.norvonex.jira.attachcategory.facade.entity.issue.TempAttachment;
import com.norvonex.jira.attachcategory.facade.entity.issue.TempAttachmentImpl;
import com.norvonex.jira.attachcategory.scheme.controller.SchemeException;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The Facade class which provides access to the Attachment Category functionality.
 */
@Component
@ExportAsService(SmartAttachmentsFacade.class)
public class DefaultSmartAttachmentsFacade implements SmartAttachmentsFacade {
    private final FacadeService facadeService;

    @Autowired
    public DefaultSmartAttachmentsFacade(FacadeService facadeService) {
        this.facadeService = facadeService;
    }

    @Override
    public List<Scheme> getSchemes() {
        return facadeService.getSchemes();
    }

    /**
     * Rejects null and "" but not a name of only spaces, unlike the attachment and archive names
     * below, which are trimmed before the check; the method declares no throws clause, so
     * SmartAttachmentsException must be unchecked.
     */
    @Override
    public Optional<Scheme> getSchemeByName(String name) {
        if(name == null || name.isEmpty()) {throw new SmartAttachmentsException("A name cannot be empty."); }
        return facadeService.getSchemeByName(name);
    }

    @Override
    public Optional<Scheme> getSchemeByProject(Project project) throws SmartAttachmentsException {
        if(project == null){throw new SmartAttachmentsException("A project cannot be null."); }
        return facadeService.getSchemeByProject(project);
    }

    /**
     * Only the null check happens here; whether a scheme still bound to projects gets deleted is
     * decided in FacadeService.deleteScheme.
     */
    @Override
    public boolean deleteScheme(Scheme scheme) throws SmartAttachmentsException {
        if(scheme == null){throw new SmartAttachmentsException("A scheme cannot be null."); }
        return facadeService.deleteScheme(scheme);
    }

    /**
     * The user is reduced to its key, which is stored as the last modifier; if a scheme with this
     * name already exists, that scheme is returned instead of a new one.
     */
    @Override
    public Scheme createScheme(String name, ApplicationUser user) throws SmartAttachmentsException {
        if(name == null || name.isEmpty()) {throw new SmartAttachmentsException("A name cannot be empty."); }
        checkUserNotNull(user);
        try{
            return facadeService.createNewScheme(name, user.getKey());
        }catch(SchemeException e){
            throw new SmartAttachmentsException(e.getMessage());
        }
    }

    @Override
    public Scheme updateScheme(Scheme scheme, ApplicationUser user) throws SmartAttachmentsException {
        if(scheme == null) {throw new SmartAttachmentsException("A scheme cannot be null."); }
        checkUserNotNull(user);
        try{
            return facadeService.updateScheme(scheme, user.getKey());
        }catch(SchemeException e){
            throw new SmartAttachmentsException(e.getMessage());
        }
    }

    /**
     * schemeId is not checked here; a failed lock or a scheme the service cannot copy ends as
     * SmartAttachmentsException from FacadeService.
     */
    @Override
    public Scheme copyScheme(int schemeId, String name, ApplicationUser user) throws SmartAttachmentsException {
        if(name == null || name.isEmpty()) {throw new SmartAttachmentsException("A scheme name cannot be empty."); }
        checkUserNotNull(user);
        try{
            return facadeService.copy(schemeId, name, user.getKey());
        }catch (SchemeException e){
            throw new SmartAttachmentsException(e.getMessage());
        }
    }

    /**
     * Builds the config object locally from the name alone, with no null check and no call to the
     * service.
     */
    @Override
    public CategoryConfig generateNewConfigCategory(String name) {
        return new CategoryConfigImpl(name);
    }

    @Override
    public AttachmentCategories getAttachmentCategories(Issue issue) throws SmartAttachmentsException {
        checkIssueNotNull(issue);
        return facadeService.getAttachmentCategories(issue);
    }

    @Override
    public Document createDocument(Issue issue, int categoryId, String name, List<Attachment> attachments, ApplicationUser user) throws SmartAttachmentsException {
        checkIssueNotNull(issue);
        checkUserNotNull(user);
        if(name == null || name.isEmpty()) {throw new SmartAttachmentsException("A document name cannot be empty."); }
        // Null and empty lists get one message and a one-element list gets the next one, so
        // documents created here start from at least two attachments.
        if(attachments == null || attachments.size() == 0) {throw new SmartAttachmentsException("A list with attachments cannot be empty."); }
        if(attachments.size() < 2){throw new SmartAttachmentsException("A list with attachments should contain at least 2 attachments."); }
        return facadeService.createDocument(issue, categoryId, name, attachments, user);
    }

    /**
     * No argument check: the ID goes straight to the service, which does nothing when no document
     * has it.
     */
    @Override
    public void deleteDocument(int documentId) {
        facadeService.deleteDocument(documentId);
    }

    @Override
    public void addDocumentRevision(Issue issue, int documentId, Attachment attachment, ApplicationUser user) throws SmartAttachmentsException {
        checkIssueNotNull(issue);
        checkUserNotNull(user);
        if(attachment == null){ throw new SmartAttachmentsException("An attachment cannot be null."); }
        facadeService.addDocumentRevision(issue, documentId, attachment, user);
    }

    /**
     * Only null is rejected; an empty list is accepted and the service returns early without
     * touching any document.
     */
    @Override
    public void removeRevisionsFromDocuments(List<Attachment> attachments) throws SmartAttachmentsException {
        if(attachments == null){throw new SmartAttachmentsException("A param 'attachments' cannot be null."); }
        facadeService.deleteDocumentRevisions(attachments);
    }

    @Override
    public void addAttachmentsToCategory(Issue issue, int categoryId, List<Attachment> attachments, ApplicationUser user) throws SmartAttachmentsException {
        checkIssueNotNull(issue);
        checkUserNotNull(user);
        // An empty list passes here and the service then returns without effect, as it also does
        // for a category ID unknown to the issue.
        if(attachments == null){throw new SmartAttachmentsException("A param 'attachments' cannot be null."); }
        facadeService.addAttachmentIntoCategory(issue, categoryId, attachments, user);
    }

    /**
     * Unlike the other write methods this one takes no user; each TempAttachment carries its own
     * user name, as set by generateTempAttachment.
     */
    @Override
    public void addTempAttachmentsToCategory(Issue issue, int categoryId, List<TempAttachment> tempAttachments) throws SmartAttachmentsException {
        checkIssueNotNull(issue);
        if(tempAttachments == null){throw new SmartAttachmentsException("A param 'tempAttachments' cannot be null."); }
        facadeService.addTempAttachments(issue, categoryId, tempAttachments);
    }

    @Override
    public TempAttachment generateTempAttachment(ApplicationUser user, String attachmentName) throws SmartAttachmentsException {
        checkUserNotNull(user);
        // Trimmed, so a name of only spaces is rejected; the result records the user's username,
        // not the key the scheme methods pass on.
        if(attachmentName == null || attachmentName.trim().isEmpty()){ throw new SmartAttachmentsException("An attachment name cannot be empty."); }
        return new TempAttachmentImpl(user.getUsername(), attachmentName);
    }

    /**
     * Note the parameter order: categoryId comes last here, unlike the other category methods.
     */
    @Override
    public void removeTempAttachmentsForUser(Issue issue, ApplicationUser user, int categoryId) throws SmartAttachmentsException {
        checkIssueNotNull(issue);
        checkUserNotNull(user);
        facadeService.removeUserTempAttachments(issue, user, categoryId);
    }

    @Override
    public Attachment archiveAttachments(Issue issue, int categoryId, String archiveName, List<Attachment> attachments, List<Integer> documentIds, ApplicationUser user) throws SmartAttachmentsException {
        checkIssueNotNull(issue);
        checkUserNotNull(user);
        // Both lists must be non-null here, but either may be empty; the service rejects only the
        // case where both are empty.
        if(archiveName == null || archiveName.trim().isEmpty()){throw new SmartAttachmentsException("A param 'archiveName' cannot be empty."); }
        if(attachments == null){throw new SmartAttachmentsException("A param 'attachments' cannot be null."); }
        if(documentIds == null){throw new SmartAttachmentsException("A param 'documentIds' cannot be null."); }
        return facadeService.archiveAttachments(issue, categoryId, archiveName, attachments, documentIds, user);
    }

    @Override
    public Attachment renameAttachment(Attachment attachment, String newName, ApplicationUser user) throws SmartAttachmentsException {
        checkUserNotNull(user);
        if(attachment == null){throw new SmartAttachmentsException("An attachment cannot be null."); }
        // The emptiness check trims, but the untrimmed newName is what is passed on, so leading or
        // trailing spaces reach the rename.
        if(newName == null || newName.trim().isEmpty()){throw new SmartAttachmentsException("A param 'newName' cannot be empty."); }
        return facadeService.renameAttachment(attachment, newName, user);
    }

    /**
     * Takes no user, unlike renameAttachment; the service renames first and then reads the
     * document back from the issue's categories.
     */
    @Override
    public Document renameDocument(Issue issue, int documentId, String newName) throws SmartAttachmentsException {
        checkIssueNotNull(issue);
        if(newName == null || newName.trim().isEmpty()){throw new SmartAttachmentsException("A param 'newName' cannot be empty."); }
        return facadeService.renameDocument(issue, documentId, newName);
    }

    /**
     * Used by every method that takes an Issue, so each reports the same message for a null issue.
     */
    private void checkIssueNotNull(Issue issue) throws SmartAttachmentsException {
        if(issue == null){throw new SmartAttachmentsException("Issue cannot be null."); }
    }

    /**
     * Used by every method that takes an ApplicationUser, so each reports the same message for a
     * null user.
     */
    private void checkUserNotNull(ApplicationUser user) throws SmartAttachmentsException {
        if(user == null){throw new SmartAttachmentsException("A user cannot be null."); }
    }
}
