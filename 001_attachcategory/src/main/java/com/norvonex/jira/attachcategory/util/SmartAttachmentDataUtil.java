/*
 * Static helpers that flatten smart categories into attachment lists, either counting every
 * revision of each document or keeping only each document's last attachment. One overload of
 * removeDocumentRevisions builds new category objects and leaves its input as it was, while the
 * other changes the given category in place.
 */
package com.norvonex.jira.attachcategory.util;

import com.atlassian.jira.issue.attachment.Attachment;
import com.norvonex.jira.attachcategory.entity.SmartCategory;
import com.norvonex.jira.attachcategory.entity.SmartCategoryDocument;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class SmartAttachmentDataUtil {

    private SmartAttachmentDataUtil() {
        // Throwing here keeps the class from being instantiated, even through reflection.
        throw new IllegalAccessError("Utility class");
    }

    public static int getAttachmentCount(List<SmartCategory> smartCategories) {
        // Counts loose category attachments plus every revision of every document; e.g. a category
        // with 2 attachments and one document of 3 revisions gives 5.
        int attachmentCount = 0;
        for (SmartCategory smartCategory : smartCategories) {
            attachmentCount += smartCategory.getAttachments().size();
            for (SmartCategoryDocument document : smartCategory.getDocuments()) {
                attachmentCount += document.getAttachments().size();
            }
        }
        return attachmentCount;
    }

    public static List<SmartCategory> removeDocumentRevisions(List<SmartCategory> smartCategories) {
        List<SmartCategory> processedSmartCategories = new LinkedList<>();
        for (SmartCategory smartCategory : smartCategories) {
            // Copying the attachment list means appending the documents' last attachments does not
            // touch the source category.
            List<Attachment> categoryAttachments = new LinkedList<>(smartCategory.getAttachments());
            for (SmartCategoryDocument document : smartCategory.getDocuments()) {
                categoryAttachments.add(document.getLastAttachment());
            }
            SmartCategory newSmartCategory = new SmartCategory(smartCategory.getCategoryId(), smartCategory.getCategoryName(),
                    categoryAttachments, smartCategory.getTmpAttachmentNamesByUserName(), Collections.EMPTY_LIST);
            processedSmartCategories.add(newSmartCategory);
        }

        return processedSmartCategories;
    }

    public static void removeDocumentRevisions(SmartCategory smartCategory) {
        // Works on the category's own attachment list, so the documents' last attachments are
        // added to it directly before the documents are cleared; that list must therefore be
        // modifiable.
        List<Attachment> categoryAttachments = smartCategory.getAttachments();
        for (SmartCategoryDocument document : smartCategory.getDocuments()) {
            categoryAttachments.add(document.getLastAttachment());
        }
        smartCategory.getDocuments().clear();
    }

    public static List<Attachment> getSmartCategoryAttachments(SmartCategory category) {
        List<Attachment> attachments = new LinkedList<>(category.getAttachments());
        attachments.addAll(
                category.getDocuments().stream()
                        .flatMap(document -> document.getAttachments().stream())
                        .collect(Collectors.toList())
        );
        return attachments;
    }

    /**
     * Same as above, but each document contributes only its last attachment instead of all its
     * revisions.
     */
    public static List<Attachment> getSmartCategoryAttachmentsWithoutDocRevisions(SmartCategory category) {
        List<Attachment> attachments = new LinkedList<>(category.getAttachments());
        attachments.addAll(
                category.getDocuments().stream()
                        .map(SmartCategoryDocument::getLastAttachment)
                        .collect(Collectors.toList())
        );
        return attachments;
    }
}
