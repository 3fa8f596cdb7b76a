package com.norvonex.jira.attachcategory.util;

import com.atlassian.jira.issue.attachment.Attachment;
import com.norvonex.jira.attachcategory.entity.CategorizedTempAttachment;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class AttachmentUtil {

    private AttachmentUtil() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * @param attachments the attachments
     * @return their ids, in order, as a new modifiable list
     */
    public static List<Long> getIdsFromAttachments(Collection<Attachment> attachments) {
        return attachments.stream()
                .map(Attachment::getId)
                .collect(Collectors.toList());
    }

    /**
     * @param attachments the attachments
     * @return their file names, in order
     */
    public static List<String> getNamesFromAttachments(Collection<Attachment> attachments) {
        return attachments.stream()
                .map(Attachment::getFilename)
                .collect(Collectors.toList());
    }

    /**
     * @param tempAttachments pending uploads with their target categories
     * @param categoryId      the category
     * @return the names of the pending uploads meant for that category
     */
    public static List<String> getAttachmentNamesFromTempByCategoryId(List<CategorizedTempAttachment> tempAttachments,
                                                                      int categoryId) {
        return tempAttachments.stream()
                .filter(tempAttachment -> tempAttachment.getCategoryId() == categoryId)
                .map(CategorizedTempAttachment::getName)
                .collect(Collectors.toList());
    }
}
