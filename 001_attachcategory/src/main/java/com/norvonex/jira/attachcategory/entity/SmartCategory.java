/*
 * Models one category's contents: plain attachments, documents that each hold an ordered revision
 * list, and temp attachment names per user. The constructor caches the attachment ids in a set, so
 * isContains checks plain attachments by id before it scans documents. The query methods differ in
 * how they flatten documents: some take every revision, others only each document's last one.
 */
package com.norvonex.jira.attachcategory.entity;

import com.atlassian.jira.issue.attachment.Attachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class SmartCategory {
    private Integer categoryId;
    private String categoryName;
    private boolean defaultCategory;

    // ids of the attachments, kept alongside the list for lookups
    private Collection<Long> attachmentIds;
    private List<Attachment> attachments;

    // temp attachment names keyed by user name
    private Map<String, List<String>> tmpAttachmentNamesByUserName;
    private List<SmartCategoryDocument> documents;

    /**
     * attachments must be non-null, because setAttachments streams it; the list and the temp-name
     * map are stored without copying.
     */
    public SmartCategory(Integer categoryId, String categoryName, boolean defaultCategory,
                         List<Attachment> attachments,
                         Map<String, List<String>> tmpAttachmentNamesByUserName,
                         List<SmartCategoryDocument> documents) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.defaultCategory = defaultCategory;
        this.tmpAttachmentNamesByUserName = tmpAttachmentNamesByUserName;
        this.documents = documents;
        setAttachments(attachments);
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public boolean isDefaultCategory() {
        return defaultCategory;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * The id set is computed once here, so later changes to the stored list are not reflected in
     * isContains.
     */
    private void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
        this.attachmentIds = attachments.stream().map(Attachment::getId).collect(Collectors.toSet());
    }

    public Map<String, List<String>> getTmpAttachmentNamesByUserName() {
        return tmpAttachmentNamesByUserName;
    }

    /**
     * The attachment must be non-null; plain ids are checked before any document revision.
     */
    public boolean isContains(@Nonnull Attachment attachment) {
        return attachmentIds.contains(attachment.getId()) ||
                documents.stream().anyMatch(document -> document.isContains(attachment));
    }

    public List<SmartCategoryDocument> getDocuments() {
        return documents;
    }

    /**
     * Returns the first document, in list order, whose id equals documentId.
     */
    public Optional<SmartCategoryDocument> getDocument(int documentId) {
        return documents.stream()
                .filter(document -> document.getDocumentId().equals(documentId))
                .findFirst();
    }

    /**
     * True whenever the map has any user key, even if that user's list is empty.
     */
    public boolean isTmpFilesPresent() {
        return !tmpAttachmentNamesByUserName.isEmpty();
    }

    /**
     * @param userName - user name
     * @return - if there is no tmp attachments for user with given username - return empty list
     */
    public List<String> getUserTmpAttachments(String userName) {
        // Returns the stored list itself when present, so changes to it alter this category;
        // otherwise returns a fresh empty list.
        return isTmpFilesPresent() && tmpAttachmentNamesByUserName.containsKey(userName) ?
                tmpAttachmentNamesByUserName.get(userName) : new ArrayList<>();
    }

    /**
     * Concatenates the lists in map iteration order and keeps duplicates.
     */
    public List<String> getTmpAttachmentNamesForAllUsers() {
        List<String> attachmentNames = new ArrayList<>();
        for(Map.Entry<String, List<String>> entry : this.getTmpAttachmentNamesByUserName().entrySet()) {
            attachmentNames.addAll(entry.getValue());
        }

        return attachmentNames;
    }

    /**
     * Attachments followed by the last revision of each document
     */
    public Collection<Attachment> getMergedAttachmentsAndDocuments() {
        // Each getLastAttachment call throws if a document has no revisions.
        Stream<Attachment> attachmentStream = getAttachments().stream();

        //attention! Get ALL documents
        Stream<Attachment> attachmentFromDocumentStream = getDocuments().stream()
                .map(SmartCategoryDocument::getLastAttachment);

        return Stream.concat(attachmentStream, attachmentFromDocumentStream).collect(Collectors.toList());
    }

    /**
     * Unlike getMergedAttachmentsAndDocuments, this matches against every revision. Example: a
     * document with revisions 5, 6 and 7 and ids {5} yields the older revision 5.
     */
    public Collection<Attachment> getPermittedAttachment(Collection<Long> attachmentIds) {
        Predicate<Attachment> containsId = attachment -> attachmentIds.contains(attachment.getId());
        return getMergedAttachmentsByPredicate(containsId);
    }

    /**
     * Filters plain attachments and all document revisions with the same predicate, and puts the
     * plain ones first.
     */
    private Collection<Attachment> getMergedAttachmentsByPredicate(Predicate<Attachment> containsId) {
        Stream<Attachment> attachmentStream = getAttachments().stream().filter(containsId);

        //attention! Get ALL revisions of documents and then filter by containing id
        Stream<Attachment> attachmentFromDocumentStream = getDocuments().stream()
                .flatMap(document -> document.getAttachments().stream())
                .filter(containsId);

        return Stream.concat(attachmentStream, attachmentFromDocumentStream).collect(Collectors.toList());
    }

    /**
     * Plain attachments come first, then every revision of each document in list order.
     */
    public List<Attachment> getAllAttachments() {
        Stream<Attachment> attachmentStream = getAttachments().stream();

        Stream<Attachment> attachmentFromDocuments = getDocuments().stream()
                .flatMap(document -> document.getAttachments().stream());

        return Stream.concat(attachmentStream, attachmentFromDocuments).collect(Collectors.toList());
    }

    /**
     * Gives the same number as getAllAttachments().size() without building the list.
     */
    public int getAllAttachmentCount() {
        int attachmentCount = getAttachments().size();
        for (SmartCategoryDocument document : getDocuments()) {
            attachmentCount += document.getAttachments().size();
        }

        return attachmentCount;
    }

    /**
     * Counts plain attachments only; document revisions are excluded.
     */
    public int getAttachmentCount() {
        return getAttachments().size();
    }

    /**
     * Produces the same sequence as getMergedAttachmentsAndDocuments, returned as a List.
     */
    public List<Attachment> getAttachmentsWithoutDocRevisions() {
        Stream<Attachment> attachmentStream = getAttachments().stream();
        Stream<Attachment> lastAttachmentFromDocumentStream = getDocuments().stream()
                .map(SmartCategoryDocument::getLastAttachment);

        return Stream.concat(attachmentStream, lastAttachmentFromDocumentStream).collect(Collectors.toList());
    }
}
