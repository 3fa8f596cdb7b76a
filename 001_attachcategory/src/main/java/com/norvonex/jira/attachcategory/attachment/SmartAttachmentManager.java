package com.norvonex.jira.attachcategory.attachment;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.attachment.dao.AttachmentDAO;
import com.norvonex.jira.attachcategory.attachment.dao.TempAttachmentDAO;
import com.norvonex.jira.attachcategory.attachment.entity.AOAttachment;
import com.norvonex.jira.attachcategory.attachment.entity.AOTempAttachment;
import com.norvonex.jira.attachcategory.document.DocumentManager;
import com.norvonex.jira.attachcategory.document.SmartDocument;
import com.norvonex.jira.attachcategory.entity.AttachmentInfo;
import com.norvonex.jira.attachcategory.entity.CategorizedTempAttachment;
import com.norvonex.jira.attachcategory.entity.SmartCategory;
import com.norvonex.jira.attachcategory.event.IssueEventService;
import com.norvonex.jira.attachcategory.helper.ActivityHelper;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.util.SmartUserUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is a facade for DAO / AO objects.
 * It manages Attachment / TempAttachment
 */
@Component
public class SmartAttachmentManager {

    /**
     * These are the OfBiz entity and field for Jira's attachment rows, used to change the stored
     * filename directly.
     */
    private static final String FILE_ATTACHMENT_ENTITY_NAME = "FileAttachment";
    private static final Logger log = LoggerFactory.getLogger(SmartAttachmentManager.class);

    private static final String FILENAME_VALUE = "filename";

    private final OfBizDelegator ofBizDelegator;
    private final CommentManager commentManager;
    private final ActivityHelper activityHelper;

    private AttachmentDAO attachmentDAO;
    private TempAttachmentDAO tempAttachmentDAO;
    private IssueEventService issueEventService;
    private SchemeCategoryManager schemeCategoryManager;
    private AttachmentManager attachmentManager;
    private DocumentManager documentManager;

    @Autowired
    public SmartAttachmentManager(AttachmentDAO attachmentDAO, TempAttachmentDAO tempAttachmentDAO,
                                  SchemeCategoryManager schemeCategoryManager, IssueEventService issueEventService,
                                  @ComponentImport OfBizDelegator ofBizDelegator,
                                  @ComponentImport CommentManager commentManager,
                                  ActivityHelper activityHelper,
                                  AttachmentManager attachmentManager,
                                  DocumentManager documentManager) {
        this.attachmentDAO = attachmentDAO;
        this.tempAttachmentDAO = tempAttachmentDAO;
        this.schemeCategoryManager = schemeCategoryManager;
        this.issueEventService = issueEventService;
        this.ofBizDelegator = ofBizDelegator;
        this.commentManager = commentManager;
        this.activityHelper = activityHelper;
        this.attachmentManager = attachmentManager;
        this.documentManager = documentManager;
    }

    /**
     * This method merge the given parameters and add into the database.
     *
     * @param issue the issue object.
     * @param category the category object.
     * @param jiraAttachmentId the jiraAttachmentId that is new value added into the database.
     */
    public void addAttachmentId(Issue issue, Category category, long jiraAttachmentId, ApplicationUser user) {
        addAttachmentIds(
                issue.getProjectId(), issue.getId(),
                category,
                Collections.singletonList(jiraAttachmentId),
                user);
    }

    /**
     * This method replaces the user's temp attachments of the issue with the given ones.
     *
     * @param issue the issue object.
     * @param tempAttachments list of temp attachments
     */
    public void addTempAttachments(Issue issue, ApplicationUser user, List<CategorizedTempAttachment> tempAttachments) {
        String userName = SmartUserUtil.getUserName(user);
        // Clearing first makes the given list replace the previous set. An empty list only clears
        // this user's temp attachments on the issue.
        removeUserTempAttachments(issue.getId(), userName);
        tempAttachments.forEach(attachment ->
                addTempAttachment(issue.getId(), userName, attachment)
        );
    }

    /**
     * This method returns the stored attachment ids for the given issue.
     *
     * @param issueId the issue id.
     * @return a collection of attachments ID.
     */
    public List<Long> getAttachmentIds(long issueId) {
        return attachmentDAO.getAttachmentIds(issueId);
    }

    /**
     * This method returns the stored attachment ids for the given issue
     * and categories.
     *
     * @param issueId the issue id.
     * @return a collection of attachments ID.
     */
    public List<Long> getAttachmentIds(long issueId, Collection<Integer> categoryIds) {
        return attachmentDAO.getAttachmentIds(issueId, categoryIds);
    }

    public Optional<Integer> getAttachmentCategoryId(Issue issue, long attachmentId) {
        Optional<Integer> categoryIdOptional = getAttachmentCategoryId(attachmentId);
        if (!categoryIdOptional.isPresent()) {
            // No stored row means the default category. The result is empty if the issue has no
            // default category.
            return schemeCategoryManager.getDefaultCategory(issue).map(Category::getId);
        }
        return categoryIdOptional;
    }

    /**
     * Only stored rows are read, so attachments in the default category give an empty result.
     */
    public Optional<Integer> getAttachmentCategoryId(long attachmentId) {
        Optional<AOAttachment> aoAttachmentOptional = attachmentDAO.getAOAttachmentByAttachmentId(attachmentId);
        return aoAttachmentOptional.map(AOAttachment::getCategoryId);
    }

    /**
     * This method merge the given parameters and add into the database. Nothing is stored for the default category.
     *
     * @param projectId the project id.
     * @param issueId the issue id.
     * @param category the category object.
     * @param attachmentIds the collection of jiraAttachmentId that is new value added into the database.
     */
    public void addAttachmentIds(long projectId,
                                 long issueId,
                                 Category category,
                                 Collection<Long> attachmentIds,
                                 ApplicationUser user) {
       // Membership in the default category is the absence of a row, so nothing is written for it.
       // The event fires either way, even for an empty id list.
       if (!category.isDefaultCategory()) {
           for (Long attachmentId : attachmentIds) {
               attachmentDAO.addAttachmentId(projectId, issueId, attachmentId, category.getId());
           }
       }
        issueEventService.triggerAddAttachmentsIntoCategoryEvent(issueId, attachmentIds, category.getId(), user);
    }

    /**
     * This method add on record into the temp DB.
     *
     * @param issueId the issue id.
     * @param tempAttachment category id and attachment name
     *
     */
    public void addTempAttachment(long issueId, String userName, CategorizedTempAttachment tempAttachment) {
        int categoryId = tempAttachment.getCategoryId();
        String name = tempAttachment.getName();
        Long parentId = tempAttachment.getParentId();
        tempAttachmentDAO.addTempAttachment(issueId, userName, categoryId, name, parentId);
    }

    /**
     * This method add on record into the temp DB.
     *
     * @param issueId the issue id.
     * @param categoryId the category id.
     * @param attachmentName the jira attachment name
     */
    public void addTempAttachment(long issueId, int categoryId, String attachmentName, String userName) {
        tempAttachmentDAO.addTempAttachment(issueId, userName, categoryId, attachmentName, null);
    }

    /**
     * This method remove the records matched to the given parameters.
     *
     * @param attachmentIds the collection of attachment id.
     */
    public void removeAttachmentIds(Collection<Long> attachmentIds) {
        attachmentDAO.removeAttachmentIds(attachmentIds);
    }

    /**
     * This method remove the record matched to the given parameter.
     * @param attachmentId the attachment id
     */
    public void removeAttachmentId(long attachmentId) {
       this.removeAttachmentIds(Collections.singletonList(attachmentId));
    }

    /**
     * This method remove the record matched to the given parameters.
     *
     * @param issueId the issue id.
     */
    public void removeTempAttachmentByNames(Long issueId,
                                            int categoryId,
                                            Collection<String> attachmentNames,
                                            ApplicationUser user) {
        // Only records owned by this user are removed.
        tempAttachmentDAO.removeTempAttachmentsByNames(issueId, categoryId, attachmentNames, SmartUserUtil.getUserName(user));
    }

    /**
     * This method returns all the record matched for the given issueId and category id.
     *
     * @param issueId the issue id.
     * @param categoryId the category id.
     * @return the mapping between userName and collection related to the issue Id and category id.
     */
    public Map<String, List<String>> getTempAttachmentNamesByUsername(long issueId, int categoryId) {
        Map<String, List<String>> attachmentNamesByUsername = new HashMap<>();
        List<AOTempAttachment> tempAttachments = tempAttachmentDAO.getTempAttachmentsForAllUsers(issueId, categoryId);
        for (AOTempAttachment attachmentTemp : tempAttachments) {
            String userName = attachmentTemp.getUserName();
            // Users appear as keys only if they have at least one temp attachment. The result is
            // an empty map when no user has any. Names keep the order returned by the DAO.
            List<String> attachmentNames = attachmentNamesByUsername.computeIfAbsent(userName, s -> new LinkedList<>());
            attachmentNames.add(attachmentTemp.getAttachmentName());
        }
        return attachmentNamesByUsername;
    }

    /**
     * This method change the category from the source category id to a target one.
     * if the target category id is not a default category it will add, otherwise it will not.
     *
     * @param issue the issue.
     * @param targetCategory the category target.
     * @param attachmentIds the collection of attachments.
     */
    public void moveAttachmentIdsToCategory(@Nonnull Issue issue, @Nonnull SmartCategory targetCategory, Collection<Long> attachmentIds, ApplicationUser user) {
        moveAttachmentIdsToCategory(
                issue,
                targetCategory.getCategoryId(),
                targetCategory.isDefaultCategory(),
                attachmentIds,
                user);
    }

    /**
     * This method change the category from the source category id to a target one.
     * if the target category id is not a default category it will add, otherwise it will not.
     *
     * @param issue the issue.
     * @param targetCategory the category target.
     * @param attachmentIds the collection of attachments.
     */
    public void moveAttachmentIdsToCategory(@Nonnull Issue issue, @Nonnull Category targetCategory, Collection<Long> attachmentIds, ApplicationUser user) {
        moveAttachmentIdsToCategory(
                issue,
                targetCategory.getId(),
                targetCategory.isDefaultCategory(),
                attachmentIds,
                user);
    }

    /**
     * The category of each attachment is captured before its rows are deleted. The move event
     * needs the source categories, and after removal every id would resolve to the default
     * category. Rows are removed before the add so an attachment ends up with exactly one row. A
     * move to the default category leaves it with no row at all. The event receives every given
     * id, including ids already in the target category.
     */
    private void moveAttachmentIdsToCategory(@Nonnull Issue issue,
                                             int categoryId,
                                             boolean isDefaultCategory,
                                             Collection<Long> attachmentIds,
                                             ApplicationUser user) {
        // prepare attachment map for event trigger.
        Map<Long, Integer> categoryIdByAttachmentId = getCategoryIdByAttachmentId(issue, attachmentIds);

        // remove attachments from all categories.
        attachmentDAO.removeAttachmentIds(attachmentIds);

        // add attachments to the new target category.
        if (!isDefaultCategory) {
            // add attachment into the new target category.
            attachmentIds.forEach(attachmentId ->
                    attachmentDAO.addAttachmentId(
                    issue.getProjectId(),
                    issue.getId(),
                    attachmentId,
                    categoryId));
        }

        // trigger event.
        issueEventService.triggerAttachmentMovedEvent(issue, attachmentIds, categoryIdByAttachmentId, categoryId, user);
    }

    /**
     * Only temp records owned by this user are moved.
     */
    public void moveTempAttachmentsToCategoryByNames(Long issueId, int fromCategoryId, int toCategoryId, List<String> attachmentNames, ApplicationUser user) {
        // move the temp attachments with the given names into the target category id.
        tempAttachmentDAO.moveToCategory(issueId, fromCategoryId, toCategoryId, attachmentNames, SmartUserUtil.getUserName(user));
    }

    /**
     * This method links the user's temp attachment with the given name
     * to the created attachment id.
     *
     * @param attachmentId the attachment id of the input name.
     * @param attachmentName the attachment name.
     * @param issue that is new one for the category.
     */
    public void convertTmpAttachmentNameToId(long attachmentId,
                                             @Nonnull String attachmentName,
                                             @Nonnull Issue issue,
                                             @Nonnull ApplicationUser user) {

        Long issueId = issue.getId();
        Optional<AOTempAttachment> tempAttachmentOptional =
                tempAttachmentDAO.getTempAttachment(issueId, attachmentName, SmartUserUtil.getUserName(user));
        // If this user has no temp record under this name, nothing is stored and no event fires.
        // The attachment then counts as being in the default category.
        if (!tempAttachmentOptional.isPresent()) {
            return;
        }

        AOTempAttachment tempAttachment = tempAttachmentOptional.get();
        int categoryId = tempAttachment.getCategoryId();
        // If the category id no longer resolves for this issue, no row, revision or event is
        // produced. The temp record is still deleted below.
        schemeCategoryManager
                .getCategoryById(categoryId, issue)
                .ifPresent(category -> {
                    if (!category.isDefaultCategory()) {
                        attachmentDAO.addAttachmentId(issue.getProjectId(), issueId,
                                attachmentId, categoryId);
                    }

                // A null or 0 parent id both mean there is no parent. Any other value adds the new
                // attachment as a revision of the parent's document, which is created if it does
                // not exist yet.
                boolean requireAddRevision = Optional.ofNullable(tempAttachment.getParentAttachmentId())
                        .map(value -> value != 0)
                        .orElse(false);
                if (requireAddRevision) {
                    // A warning is logged when the parent attachment is missing or no document is
                    // returned. The category row and the event below still go ahead.
                    Optional.ofNullable(attachmentManager.getAttachment(tempAttachment.getParentAttachmentId()))
                            .map(attachment -> documentManager.getOrCreateDocumentForAttachment(attachment, issueId, user))
                            .map(smartDocument -> addAttachmentIdToDocument(attachmentId, smartDocument, user))
                            .orElseGet(() -> {
                                    log.warn("Parent attachment id {} not found", tempAttachment.getParentAttachmentId());
                                    return false;
                            });
                }
                issueEventService.triggerAddAttachmentIntoCategoryEvent(issueId, attachmentId, categoryId, user);
        });

        // The temp record is deleted whenever one was found, so a temp name is converted to an id
        // at most once.
        tempAttachmentDAO.removeTempAttachment(tempAttachment.getID());
    }

    /**
     * This always returns true, so the Optional chain above only reaches the warning when the
     * parent or its document is missing.
     */
    private boolean addAttachmentIdToDocument(long attachmentId, SmartDocument smartDocument, ApplicationUser user) {
        documentManager.createRevisionByAttachmentId(smartDocument.getIssueId(), smartDocument.getDocumentId(), attachmentId, user);
        log.debug("Attachment {} has been linked to document {}", attachmentId, smartDocument.getDocumentId());
        return true;
    }

    public List<String> getIssueTempAttachmentUserNames(long issueId) {
        return tempAttachmentDAO.getIssueTempAttachmentUserNames(issueId);
    }

    /**
     * This method remove all temp attachment created for a given username.
     *
     * @param issueId the issue id.
     */
    private void removeUserTempAttachments(long issueId, String userName) {
        tempAttachmentDAO.removeUserTempAttachment(issueId, userName);
    }

    public void removeUserTempAttachments(long issueId, int categoryId, String userName) {
        tempAttachmentDAO.removeUserTempAttachment(issueId, categoryId, userName);
    }

    /**
     * This removes the user's temp attachments on every issue.
     */
    public void removeUserTempAttachments(ApplicationUser user) {
        String userName = SmartUserUtil.getUserName(user);
        tempAttachmentDAO.removeUserTempAttachment(userName);
    }

    /**
     * This method remove all attachments related to a category.
     *
     * @param issueId the issue id.
     * @param category the category object.
     */
    void removeAttachmentsIdsFromCategory(long issueId, Category category) {
        // Attachments of this category in this issue lose their row and so fall back to the
        // default category.
        attachmentDAO.removeCategoryAttachmentIds(issueId, category.getId());
    }

    public void removeAttachmentIdsByProjectIds(Collection<Long> projectIds) {
        attachmentDAO.removeAOAttachmentsByProjectIds(projectIds);
    }

    public void removeAttachmentIdsByCategoryIds(Collection<Integer> categoryIds) {
        attachmentDAO.removeAOAttachmentsByCategoryIds(categoryIds);
    }

    /**
     * This method returns map containing the stored attachment ids grouped by category:
     *
     * the key is the category id.
     * the value is a collection of attachments related to the key.
     *
     * @param issueId the issue id.
     * @return the mapping between categoryId and AttachmentId for the input issue.
     */
    Map<Integer, List<Long>> getStoredAttachmentIdsByCategoryId(long issueId) {
        Map<Integer, List<Long>> attachmentIdsByCategoryId = new HashMap<>();
        // retrieve all attachments that we have stored.
        attachmentDAO.getCategoryIdByAttachmentId(issueId)
                .forEach((attachmentId, categoryId) ->
                        attachmentIdsByCategoryId.computeIfAbsent(categoryId, ArrayList::new).add(attachmentId));
        return attachmentIdsByCategoryId;
    }

    /**
     * This method return mapping containing all attachment ids from the JIRA way (marked as default)
     * and others included into categories.
     *
     * the key is the attachment id
     * the value is a category id related to the key.
     *
     * @param issue the input issue.
     * @param attachmentIds the collection of attachments id to retrieve the category id.
     * @return a map of attachmentId and category id for the given input parameters.
     */
    Map<Long, Integer> getCategoryIdByAttachmentId(Issue issue, Collection<Long> attachmentIds) {
        // The map holds every stored attachment of the issue, not only the requested ids.
        // Requested ids without a row get the default category id. If the issue has no default
        // category, those ids stay absent and lookups on them return null.
        Map<Long, Integer> categoryIdByAttachmentId = attachmentDAO.getCategoryIdByAttachmentId(issue.getId());

        // fill the categoryId field with default category id when attachmentId is not in the detected map.
        schemeCategoryManager.getDefaultCategory(issue)
                .ifPresent(defaultCategory -> attachmentIds
                      .forEach(attachmentId -> categoryIdByAttachmentId.putIfAbsent(attachmentId, defaultCategory.getId())));

        return categoryIdByAttachmentId;
    }

    private String renameFileAttachment(long attachmentId, String name) throws GenericEntityException {
        GenericValue genericValue = ofBizDelegator.findById(FILE_ATTACHMENT_ENTITY_NAME, attachmentId);
        String oldName = (String) genericValue.get(FILENAME_VALUE);
        genericValue.put(FILENAME_VALUE, name);
        genericValue.store();
        return oldName;
    }

    /**
     * Updates description and all comments where old name of attachment was changed to new
     *
     * @param id        of attachment
     * @param name      - new name of attachment
     * @param issue     - update issue
     * @return true when action successful, otherwise false
     */
    public boolean renameAttachment(long id, String name, Issue issue, ApplicationUser user) {
        try {
            // The filename is stored first. The returned old name drives the event, the history
            // entry and the link rewrite. A GenericEntityException raised after this point returns
            // false even though the new filename is already stored.
            String oldName = renameFileAttachment(id, name);
            issueEventService.triggerAttachmentRenamedEvent(issue.getId(), id, oldName, name, user);
            activityHelper.addRenameHistory(user, issue, oldName, name, id);

            // For example, renaming cat.gif to dog.gif turns "!cat.gif!" into "!dog.gif!" and
            // "[^cat.gif]" into "[^dog.gif]".
            WikiAttachmentLink oldLink = WikiAttachmentLink.create(oldName);
            WikiAttachmentLink newLink = WikiAttachmentLink.create(name);

            String description = issue.getDescription();
            if (oldLink.isContainedInText(description)) {
                description = oldLink.createTextWithNewLink(description, newLink);
                // The issue must be a MutableIssue. The description is only stored when it links
                // to the old name.
                MutableIssue mutableIssue = (MutableIssue) issue;
                mutableIssue.setDescription(description);
                mutableIssue.store();
            }
            for (Comment comment : commentManager.getComments(issue)) {
                String body = comment.getBody();
                if (oldLink.isContainedInText(body)) {
                    body = oldLink.createTextWithNewLink(body, newLink);
                    MutableComment mutableComment = commentManager.getMutableComment(comment.getId());
                    mutableComment.setBody(body);
                    // Passing false suppresses event dispatch for each edited comment.
                    commentManager.update(mutableComment, false);
                }
            }
            return true;
        } catch (GenericEntityException e) {
            log.error("Unable rename attachment", e);
            return false;
        }
    }

    public Collection<AttachmentInfo> getAttachmentInfo(Collection<Long> attachmentIds) {
        Function<AOAttachment, AttachmentInfo> mapper = entity -> AttachmentInfo.builder()
                .attachmentId(entity.getAttachmentId())
                .issueId(entity.getIssueId())
                .categoryId(entity.getCategoryId())
                .smartAttachmentId(entity.getID())
                .build();

        Collection<AttachmentInfo> result = new ArrayList<>(attachmentIds.size());
        // The result is filled through a callback. Ids without a stored row add nothing, so
        // attachments in the default category are absent from the result.
        attachmentDAO.streamAOAttachmentByAttachmentIds(attachmentIds, e -> result.add(mapper.apply(e)));
        return result;
    }

}
