/*
 * Links an issue's Jira attachments to project-defined categories and to versioned documents, and
 * builds per-issue views of them. Jira's AttachmentManager holds the real attachments.
 * SmartAttachmentManager stores which attachment ids and which pending (temporary) file names
 * belong to which category, and SmartDocumentService groups attachment ids into document
 * revisions. Read paths load the issue's attachments into one id map and pass it through the
 * document and category builders, each removing what it claims, so the default category ends up
 * with whatever nothing else took. Write paths either store ids directly or, for the default
 * category, only fire an event.
 */
package com.norvonex.jira.attachcategory.attachment;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.IOUtil;
import com.atlassian.jira.web.util.AttachmentException;
import com.google.common.collect.Lists;
import com.norvonex.jira.attachcategory.document.SmartDocument;
import com.norvonex.jira.attachcategory.document.SmartDocumentService;
import com.norvonex.jira.attachcategory.entity.SmartAttachmentData;
import com.norvonex.jira.attachcategory.entity.SmartCategory;
import com.norvonex.jira.attachcategory.entity.SmartCategoryDocument;
import com.norvonex.jira.attachcategory.entity.TempAttachment;
import com.norvonex.jira.attachcategory.event.IssueEventService;
import com.norvonex.jira.attachcategory.helper.JsonHelper;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.project.ProjectCategoryService;
import com.norvonex.jira.attachcategory.project.entity.Category;
import com.norvonex.jira.attachcategory.util.AttachmentUtil;
import com.norvonex.jira.attachcategory.util.CategoryUtil;
import com.norvonex.jira.attachcategory.util.FileUtil;
import com.norvonex.jira.attachcategory.util.SmartUserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.ofbiz.core.util.UtilDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collaborators arrive through the constructor and are kept for the object's life; no other state
 * is held, so every read recomputes its view from the stores.
 */
public class SmartAttachmentService {
    private static Logger log = LoggerFactory.getLogger(SmartAttachmentService.class);

    private AttachmentManager attachmentManager;
    private IssueUpdater issueUpdater;
    private ProjectCategoryService projectCategoryService;
    private SmartAttachmentManager smartAttachmentManager;
    private SmartPermissionManager smartPermissionManager;
    private SmartDocumentService smartDocumentService;
    private JsonHelper jsonHelper;
    private IssueEventService issueEventService;

    public SmartAttachmentService(AttachmentManager attachmentManager, IssueUpdater issueUpdater,
                                  ProjectCategoryService projectCategoryService,
                                  SmartAttachmentManager smartAttachmentManager,
                                  SmartPermissionManager smartPermissionManager,
                                  SmartDocumentService smartDocumentService,
                                  JsonHelper jsonHelper,
                                  IssueEventService issueEventService) {
        this.attachmentManager = attachmentManager;
        this.issueUpdater = issueUpdater;
        this.projectCategoryService = projectCategoryService;
        this.smartAttachmentManager = smartAttachmentManager;
        this.smartPermissionManager = smartPermissionManager;
        this.smartDocumentService = smartDocumentService;
        this.jsonHelper = jsonHelper;
        this.issueEventService = issueEventService;
    }

    /**
     * Binds pending uploads, recorded by file name and category, to the real attachments the issue
     * now has. Matching is by exact filename against a working copy of the issue's attachments. A
     * matched attachment is taken out of that copy, so two pending entries with the same name bind
     * to two different attachments rather than both to the first. Pending entries with no match
     * are skipped, and nothing happens when the issue has no attachments at all.
     */
    public void convertTempAttachmentsToJiraAttachmentIds(List<TempAttachment> tempAttachments, Issue issue, ApplicationUser user) {
        // A LinkedList copy is used because matched entries are removed from it as the loop runs.
        List<Attachment> issueAttachments = new LinkedList<>(attachmentManager.getAttachments(issue));
        if (issueAttachments.isEmpty()) {
            return;
        }
        Long issueId = issue.getId();
        Long projectId = issue.getProjectId();

        for (TempAttachment tempAttachment : tempAttachments) {
            int categoryId = tempAttachment.getCategoryId();
            String attachmentName = tempAttachment.getName();

            Optional<Attachment> attachmentOptional = getAttachmentByName(issueAttachments, attachmentName);
            if (attachmentOptional.isPresent()) {
                Attachment attachment = attachmentOptional.get();
                issueAttachments.remove(attachment);
                addAttachmentId(projectId, issueId, categoryId, attachment.getId(), user);
            }
        }
    }

    /**
     * Default-category ids are not stored: the default category is computed on read as every
     * attachment not claimed elsewhere, so here only an event is fired. Ids for other categories
     * are stored for the issue.
     */
    public void addAttachmentIds(long projectId,
                                 long issueId,
                                 int categoryId,
                                 Collection<Long> attachmentIds,
                                 ApplicationUser user) {
        if (CategoryUtil.isDefaultCategory(categoryId)) {
            issueEventService.triggerAddAttachmentsIntoCategoryEvent(issueId, attachmentIds, categoryId, user);
        } else {
            smartAttachmentManager.addAttachmentIds(projectId, issueId, categoryId, attachmentIds, user);
        }
    }

    public void addAttachmentId(long projectId, long issueId, int categoryId, long attachmentId, ApplicationUser user) {
        addAttachmentIds(projectId, issueId, categoryId, Collections.singletonList(attachmentId), user);
    }

    /**
     * Replaces rather than appends: all of this user's earlier temp entries for the issue are
     * removed first, whatever their category, and then the given names are recorded under one
     * category.
     */
    public void addTempAttachmentNames(Long issueId,
                                       Integer categoryId,
                                       List<String> attachmentNames,
                                       ApplicationUser author) {
        String userName = SmartUserUtil.getUserName(author);
        smartAttachmentManager.removeUserTempAttachments(issueId, userName);
        smartAttachmentManager.addAttachmentNames(issueId, categoryId, attachmentNames, userName);
    }

    /**
     * Same replace-then-add rule as above, but each pending entry carries its own category, so
     * names are added one at a time.
     */
    public void addTempAttachments(Long issueId, List<TempAttachment> tempAttachments, ApplicationUser user) {
        String userName = SmartUserUtil.getUserName(user);
        smartAttachmentManager.removeUserTempAttachments(issueId, userName);
        for (TempAttachment attachment : tempAttachments) {
            addTempAttachmentName(issueId, attachment.getCategoryId(), attachment.getName(), userName);
        }
    }

    /**
     * Writes a category's current files into an open zip stream: plain attachments in full, and
     * for each document only its last revision. If the category is missing from the built data,
     * nothing is written. The stream is left open for the caller.
     */
    public void writeActualCategoryAttachmentsToZipArchiveOS(ZipArchiveOutputStream outputStream, Issue issue, int categoryId) throws IOException {
        SmartAttachmentData smartAttachmentData = getSmartAttachmentDataByCategoryIds(issue, Collections.singletonList(categoryId));

        Optional<SmartCategory> smartCategoryOptional = smartAttachmentData.getSmartCategory(categoryId);
        if (!smartCategoryOptional.isPresent()) {
            return;
        }
        SmartCategory smartCategory = smartCategoryOptional.get();

        for (Attachment attachment : smartCategory.getAttachments()) {
            FileUtil.writeAttachmentToZipArchiveOS(outputStream, attachment);
        }

        for (SmartCategoryDocument document : smartCategory.getDocuments()) {
            FileUtil.writeAttachmentToZipArchiveOS(outputStream, document.getLastAttachment());
        }
    }

    /**
     * Builds the view over every category the issue may use, the default one included.
     */
    public SmartAttachmentData getSmartAttachmentData(Issue issue) {
        Map<Long, Attachment> attachmentById = getAttachmentById(issue);
        List<Category> categories = projectCategoryService.getIssueCategories(issue);

        return makeSmartAttachmentData(issue.getId(), attachmentById, categories);
    }

    public SmartAttachmentData getSmartAttachmentDataByCategories(Issue issue, List<Category> categories) {
        // When the default category is requested, the given list is ignored and all issue
        // categories are built, because the default category's contents depend on what every other
        // category has claimed.
        if (CategoryUtil.isContainDefaultCategory(categories)) {
            return getSmartAttachmentData(issue);
        }
        Map<Long, Attachment> attachmentById = getAttachmentById(issue);
        return makeSmartAttachmentData(issue.getId(), attachmentById, categories);
    }

    public SmartAttachmentData getSmartAttachmentDataByCategoryId(Issue issue, Integer categoryId) {
        return getSmartAttachmentDataByCategoryIds(issue, Collections.singletonList(categoryId));
    }

    public Integer getAttachmentCategoryId(Long attachmentId) {
        return smartAttachmentManager.getAttachmentCategoryId(attachmentId);
    }

    /**
     * Looks up attachments by id across every category. A plain attachment is added only if its
     * own id is listed, but a document contributes all of its revisions once any one of them is
     * listed; for example, ids [12] with a document of revisions 10, 12 and 15 returns all three.
     */
    public List<Attachment> getAttachmentsIncludeDocRevisions(Issue issue, List<Long> attachmentIds) {
        SmartAttachmentData attachmentData = getSmartAttachmentData(issue);
        List<Attachment> foundedAttachments = new LinkedList<>();
        for (SmartCategory category : attachmentData.getSmartCategories()) {
            for (Attachment attachment : category.getAttachments()) {
                if (attachmentIds.contains(attachment.getId())) {
                    foundedAttachments.add(attachment);
                }
            }

            for (SmartCategoryDocument document : category.getDocuments()) {
                if (document.isContainAttachmentIds(attachmentIds)) {
                    foundedAttachments.addAll(document.getAttachments());
                }
            }
        }
        return foundedAttachments;
    }

    /**
     * Gives one entry per document, its last revision; the next method instead gives every
     * revision of every document, in document order.
     */
    public List<Attachment> getLastAttachmentRevisionsFromSmartCategoryDocuments(List<SmartCategoryDocument> documents) {
        return documents.stream().map(SmartCategoryDocument::getLastAttachment).collect(Collectors.toList());
    }

    public List<Attachment> getAttachmentRevisionsFromSmartCategoryDocuments(List<SmartCategoryDocument> documents) {
        return documents.stream().flatMap(document -> document.getAttachments().stream()).collect(Collectors.toList());
    }

    /**
     * Flattens the per-user pending names into one list; a name pending for two users appears
     * twice.
     */
    public List<String> getTmpAttachmentNamesForAllUsers(Map<String, List<String>> tmpAttachments) {
        List<String> attachmentNames = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : tmpAttachments.entrySet()) {
            attachmentNames.addAll(entry.getValue());
        }
        return attachmentNames;
    }

    /**
     * Deletes the Jira attachments first, then drops their ids from category storage and from
     * document revisions. If any Jira deletion fails, an IllegalStateException is thrown before
     * the stored ids are touched, and attachments deleted earlier in the loop stay deleted.
     */
    public void removeAttachments(List<Attachment> attachments) {
        deleteAttachments(attachments);
        List<Long> attachmentIds = AttachmentUtil.getIdsFromAttachments(attachments);
        smartAttachmentManager.removeAttachmentIds(attachmentIds);
        smartDocumentService.removeDocumentRevisionsByAttachmentIds(attachmentIds);
    }

    /**
     * Parses the JSON into pending entries, then keeps only those the permission manager allows
     * for this user and project.
     */
    public List<TempAttachment> parseAndGetPermittedTempAttachments(String tempAttachmentsJson, Project project, ApplicationUser user) {
        List<TempAttachment> tempAttachments = jsonHelper.deserializeTempAttachments(tempAttachmentsJson);
        return smartPermissionManager.excludeNotPermittedTempAttachments(tempAttachments, project, user);
    }

    public void parseTempAttachmentsAndPutIntoCategories(String tempAttachmentsJson, Issue issue, ApplicationUser user) {
        List<TempAttachment> tempAttachments = parseAndGetPermittedTempAttachments(
                tempAttachmentsJson, issue.getProjectObject(), user
        );
        addTempAttachments(issue.getId(), tempAttachments, user);
    }

    /**
     * Several attachments on an issue can share a filename; among those with exactly this name,
     * the one with the highest id is returned. The result is empty when none match.
     */
    public Optional<Long> getLatestAttachIdByAttachName(Issue issue, String attachmentName) {
        List<Attachment> attachments = getAttachmentsByNames(issue, Collections.singletonList(attachmentName));
        if (!attachments.isEmpty()) {
            Attachment lastAttachment = findAttachmentWithMaxId(attachments);
            return Optional.of(lastAttachment.getId());
        }
        return Optional.empty();
    }

    /**
     * Clears a single id from category storage and from any document revision list; the Jira
     * attachment itself is not deleted.
     */
    public void removeAttachmentId(Long attachmentId) {
        smartAttachmentManager.removeAttachmentId(attachmentId);
        smartDocumentService.removeDocumentRevisionsByAttachmentIds(Collections.singletonList(attachmentId));
    }

    /**
     * Reconciles stored data with Jira: ids kept for categories and for documents that no longer
     * match an attachment on the issue are removed.
     */
    public void cleanDeletedAttachmentIds(Issue issue) {
        removeDeletedAttachmentIds(issue);
        removeDeletedDocumentAttachmentIds(issue);
    }

    /**
     * Adds a new revision derived from an existing attachment. The stream is copied to a temporary
     * file, and Jira creates an attachment from it with the parent's mime type and the given name.
     * The temporary file is deleted whether or not creation succeeded. The new attachment then
     * joins the parent's category and the parent's document, and an issue-updated event carrying
     * the creation change item is fired.
     */
    public void createChildAttachment(InputStream inputStream,
                                      Attachment parentAttachment,
                                      String attachName,
                                      ApplicationUser user) throws IOException, AttachmentException {
        Issue issue = parentAttachment.getIssue();
        Long issueId = issue.getId();
        Long projectId = issue.getProjectId();

        File file = createFile(inputStream, parentAttachment.getFilename());
        ChangeItemBean changeItemBean;
        try {
            changeItemBean = createJiraAttachment(file, parentAttachment, attachName, user);
        } finally {
            file.delete();
        }

        // The change item's "to" value holds the new attachment's id as text.
        Long createdAttachmentId = Long.valueOf(changeItemBean.getTo());

        // The child's category is read from storage for the parent's id, so the child lands
        // wherever the parent is currently filed.
        Integer parentCategoryId = smartAttachmentManager.getAttachmentCategoryId(parentAttachment.getId());
        addAttachmentId(projectId, issueId, parentCategoryId, createdAttachmentId, user);
        smartDocumentService.addAttachmentIdToDocument(issueId, parentAttachment, createdAttachmentId, user);

        triggerIssueEvent(issue, user, changeItemBean);
    }

    /**
     * Removes stored ids from categories the project has but this issue may not use. For example,
     * project categories 1, 2 and 3 with issue categories 1 and 3 leave category 2, and its stored
     * ids for this issue are removed. Nothing is done when the project has no categories.
     */
    public void removeAttachmentIdsFromRestrictedCategories(Issue issue) {
        List<Category> issueCategories = projectCategoryService.getIssueCategories(issue);
        List<Category> categories = projectCategoryService.getProjectCategories(issue.getProjectId());

        if (categories.isEmpty()) {
            return;
        }

        // removeAll relies on Category equality; what remains are the categories outside the
        // issue's set.
        categories.removeAll(issueCategories);
        List<Integer> categoryIds = CategoryUtil.getIdsOfCategories(categories);
        List<Long> attachmentIds = smartAttachmentManager.getAttachmentIds(issue.getId(), categoryIds);
        smartAttachmentManager.removeAttachmentIds(attachmentIds);
    }

    public void convertTmpAttachmentNameToId(Long projectId,
                                             Long issueId,
                                             String attachmentName,
                                             Long attachmentId,
                                             ApplicationUser user) {
        smartAttachmentManager.convertTmpAttachmentNameToId(projectId, issueId, attachmentName, attachmentId, user);
    }

    public void moveAttachmentIdsToCategory(long projectId,
                                            long issueId,
                                            int targetCategoryId,
                                            List<Long> attachmentIds,
                                            ApplicationUser user) {
        smartAttachmentManager.moveAttachmentIdsToCategory(projectId, issueId, targetCategoryId, attachmentIds, user);
    }

    public void removeAttachmentIdsFromDefaultCategory(Long issueId) {
        smartAttachmentManager.removeDefCategoryAttachmentIds(issueId);
    }

    private void addTempAttachmentName(Long issueId, Integer categoryId, String attachmentName, String userName) {
        smartAttachmentManager.addAttachmentNames(issueId, categoryId, Collections.singletonList(attachmentName), userName);
    }

    /**
     * Stored category ids for the issue that Jira no longer has are removed.
     */
    private void removeDeletedAttachmentIds(Issue issue) {
        List<Long> storedIssueAttachmentIds = smartAttachmentManager.getAttachmentIds(issue.getId());
        smartAttachmentManager.removeAttachmentIds(
                getDeletedAttachmentIds(issue, storedIssueAttachmentIds)
        );
    }

    private void removeDeletedDocumentAttachmentIds(Issue issue) {
        List<Long> storedDocAttachmentIds = smartDocumentService.getAttachmentIdsFromIssueDocuments(issue.getId());
        List<Long> deletedAttachmentIds = getDeletedAttachmentIds(issue, storedDocAttachmentIds);
        smartDocumentService.removeDocumentRevisionsByAttachmentIds(deletedAttachmentIds);
    }

    /**
     * Returns the given ids that are not among the issue's current attachments, keeping their
     * order; for example, stored [5, 7, 9] with the issue holding 5 and 9 gives [7]. The
     * attachment list is fetched fresh on each call.
     */
    private List<Long> getDeletedAttachmentIds(Issue issue, List<Long> attachmentsIds) {
        Map<Long, Attachment> attachmentById = getAttachmentById(issue);
        List<Long> deletedAttachmentIds = new LinkedList<>();
        for (Long attachmentId : attachmentsIds) {
            if (!attachmentById.containsKey(attachmentId)) {
                deletedAttachmentIds.add(attachmentId);
            }
        }
        return deletedAttachmentIds;
    }

    /**
     * Matching is by exact, case-sensitive filename through List.contains.
     */
    private List<Attachment> getAttachmentsByNames(Issue issue, List<String> attachmentNames) {
        List<Attachment> attachments = new ArrayList<>();
        for (Attachment attachment : attachmentManager.getAttachments(issue)) {
            if (attachmentNames.contains(attachment.getFilename())) {
                attachments.add(attachment);
            }
        }
        return attachments;
    }

    /**
     * The category service resolves the ids to categories, and the same build as the other read
     * paths follows.
     */
    private SmartAttachmentData getSmartAttachmentDataByCategoryIds(Issue issue, List<Integer> categoryIds) {
        Map<Long, Attachment> attachmentById = getAttachmentById(issue);
        List<Category> categories = projectCategoryService.getCategoriesByIdsOrAllIfDefCatIdPresent(issue, categoryIds);
        return makeSmartAttachmentData(issue.getId(), attachmentById, categories);
    }

    /**
     * Builds one SmartCategory per category from a single id map that each build shrinks. The
     * default category, if present, is taken out of the list and built last, so its "all remaining
     * attachments" pick-up sees only attachments no other category or document claimed. It is
     * stored under key 0 whatever its own id. The caller's list loses the default entry through
     * this removal.
     */
    private SmartAttachmentData makeSmartAttachmentData(Long issueId, Map<Long, Attachment> attachmentById,
                                                        List<Category> categories) {
        Map<Integer, SmartCategory> smartCategoryById = new HashMap<>();

        Optional<Category> defCategoryOptional = CategoryUtil.getDefCategory(categories);
        if (defCategoryOptional.isPresent()) {
            categories.remove(defCategoryOptional.get());
        }

        for (Category category : categories) {
            smartCategoryById.put(
                    category.getId(),
                    makeSmartCategoryAttachment(issueId, attachmentById, category)
            );
        }

        // This must run after the loop, because only by then does the map hold just the unclaimed
        // attachments.
        if (defCategoryOptional.isPresent()) {
            smartCategoryById.put(
                    0,
                    makeSmartCategoryAttachment(issueId, attachmentById, defCategoryOptional.get())
            );
        }

        return new SmartAttachmentData(smartCategoryById);
    }

    /**
     * A normal category's ids come from storage, while the default category takes every id still
     * in the map. Documents are built before plain attachments so that revisions belonging to a
     * document leave the map and do not also appear as plain files. Pending names are read for
     * this category across all users.
     */
    private SmartCategory makeSmartCategoryAttachment(Long issueId,
                                                      Map<Long, Attachment> jiraAttachmentById,
                                                      Category category) {
        int categoryId = category.getId();
        List<Long> attachmentIds;

        if (CategoryUtil.isDefaultCategory(category)) {
            // A copy is taken instead of the keySet view: findAttachmentsInMap removes entries
            // from the map while iterating this list, and doing that over a live view would throw
            // ConcurrentModificationException.
            attachmentIds = new ArrayList<>(jiraAttachmentById.keySet());
        } else {
            attachmentIds = smartAttachmentManager.getAttachmentIds(issueId, categoryId);
        }

        List<SmartCategoryDocument> smartCategoryDocuments =
                getSmartCategoryDocuments(jiraAttachmentById, attachmentIds);
        List<Attachment> categoryAttachments =
                findAttachmentsInMap(jiraAttachmentById, attachmentIds);
        Map<String, List<String>> tmpAttachmentsByUserName =
                smartAttachmentManager.getTempAttachmentNamesByUsername(issueId, categoryId);

        return new SmartCategory(category, categoryAttachments, tmpAttachmentsByUserName, smartCategoryDocuments);
    }

    /**
     * Documents are found from the category's ids, but each one keeps every revision still present
     * in the map, even revisions outside attachmentIds. Revisions missing from the map, whether
     * deleted from the issue or already claimed, are left out, so a document can end up with no
     * attachments.
     */
    private List<SmartCategoryDocument> getSmartCategoryDocuments(Map<Long, Attachment> attachmentById, List<Long> attachmentIds) {
        List<SmartDocument> documents = smartDocumentService.getSmartDocumentsByAttachmentIds(attachmentIds);
        List<SmartCategoryDocument> smartCategoryDocuments = new LinkedList<>();
        for (SmartDocument document : documents) {
            LinkedList<Attachment> documentAttachments = new LinkedList<>();
            // add the only existing attachments.
            for (Long attachmentId : document.getAttachmentIds()) {
                if (attachmentById.containsKey(attachmentId)) {
                    documentAttachments.add(attachmentById.get(attachmentId));
                    // remove founded attachments to skip them in the next loop.
                    // when all category documents are made, we have list of attachments that do not contains in any SmartDocument.
                    attachmentById.remove(attachmentId);
                }
            }
            smartCategoryDocuments.add(new SmartCategoryDocument(document, documentAttachments));
        }

        return smartCategoryDocuments;
    }

    /**
     * Returns attachments in the order of the requested ids, skips ids absent from the map, and
     * removes each found one so that later categories cannot claim it again.
     */
    private List<Attachment> findAttachmentsInMap(Map<Long, Attachment> attachmentById, List<Long> requiredAttachmentIds) {
        List<Attachment> foundedAttachments = new LinkedList<>();
        for (Long requiredAttachmentId : requiredAttachmentIds) {
            if (attachmentById.containsKey(requiredAttachmentId)) {
                foundedAttachments.add(attachmentById.get(requiredAttachmentId));
                attachmentById.remove(requiredAttachmentId);
            }
        }
        return foundedAttachments;
    }

    /**
     * Stops at the first failure; earlier deletions are not undone.
     */
    private void deleteAttachments(List<Attachment> attachments) {
        for (Attachment attachment : attachments) {
            try {
                attachmentManager.deleteAttachment(attachment);
            } catch (RemoveException e) {
                log.warn("Can not remove an attachment!", e);
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A fresh id-to-attachment map is built on every call; the caller owns it, and the builders
     * mutate it.
     */
    private Map<Long, Attachment> getAttachmentById(Issue issue) {
        Map<Long, Attachment> attachments = new HashMap<>();
        for (Attachment attachment : attachmentManager.getAttachments(issue)) {
            attachments.put(attachment.getId(), attachment);
        }
        return attachments;
    }

    /**
     * Returns the first exact filename match in iteration order.
     */
    private Optional<Attachment> getAttachmentByName(Collection<Attachment> attachments, String name) {
        for (Attachment attachment : attachments) {
            if (attachment.getFilename().equals(name)) {
                return Optional.of(attachment);
            }
        }
        return Optional.empty();
    }

    /**
     * Collections.max throws NoSuchElementException on an empty collection; the only caller checks
     * for emptiness first.
     */
    private Attachment findAttachmentWithMaxId(Collection<Attachment> attachments) {
        return Collections.max(attachments, Comparator.comparing(Attachment::getId));
    }

    /**
     * The new attachment takes the parent's mime type and issue, the given name, and the current
     * time as its creation time.
     */
    private ChangeItemBean createJiraAttachment(File file, Attachment parentAttachment,
                                                String attachmentName, ApplicationUser user) throws AttachmentException {
        return attachmentManager.createAttachment(
                new CreateAttachmentParamsBean(file,
                        attachmentName, parentAttachment.getMimetype(), user, parentAttachment.getIssue(), false, false,
                        null, UtilDateTime.nowTimestamp(), true));
    }

    /**
     * Copies the stream into a new temporary file whose name starts with "sa_" plus the original
     * filename, with an empty suffix. If the copy fails, the partial file is deleted before the
     * exception is rethrown. On success the caller owns the file and must delete it. The input
     * stream is not closed here.
     */
    private File createFile(InputStream inputStream, String filename) throws IOException {
        File file = File.createTempFile("sa_" + filename, "");
        try (FileOutputStream out = new FileOutputStream(file)) {
            IOUtil.copy(inputStream, out);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }

    /**
     * The issue is passed as both the old and the new state, so the update carries only the
     * supplied attachment change item.
     */
    private void triggerIssueEvent(Issue issue, ApplicationUser user, ChangeItemBean changeItemBean) {
        IssueUpdateBean issueUpdateBean = new IssueUpdateBean(
                issue, issue, EventType.ISSUE_UPDATED_ID, user);
        issueUpdateBean.setChangeItems(Lists.newArrayList(changeItemBean));
        issueUpdater.doUpdate(issueUpdateBean, false);
    }
}
