/*
 * Links issue attachments to categories and category links to documents. Temporary attachments
 * that carry a category id are matched by case-insensitive file name against the issue's real
 * attachments and recorded through SmartAttachmentManager. Category lookups are cached for each
 * conversion run and fall back to the issue's default category. When an issue moves between
 * projects whose category schemes differ, the category links of its attachments are removed.
 */
package com.norvonex.jira.attachcategory.attachment;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.document.DocumentManager;
import com.norvonex.jira.attachcategory.entity.AttachmentInfo;
import com.norvonex.jira.attachcategory.entity.CategorizedTempAttachment;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentConverterService {
    private static final Logger log = LoggerFactory.getLogger(AttachmentConverterService.class);

    private SchemeCategoryManager schemeCategoryManager;
    private AttachmentManager attachmentManager;
    private SmartAttachmentManager smartAttachmentManager;
    private DocumentManager documentManager;

    @Autowired
    public AttachmentConverterService(SchemeCategoryManager schemeCategoryManager, SmartAttachmentManager smartAttachmentManager, DocumentManager documentManager, AttachmentManager attachmentManager) {
        this.schemeCategoryManager = schemeCategoryManager;
        this.smartAttachmentManager = smartAttachmentManager;
        this.documentManager = documentManager;
        this.attachmentManager = attachmentManager;
    }

    /**
     * The default category is fetched once up front. The returned function caches each id's
     * result, including an empty one, in a HashMap local to this call, so repeated ids in one run
     * query the manager only once.
     */
    private Function<Integer, Optional<Category>> getCategoryByIdFunction(Issue issue, ApplicationUser user) {
        Optional<Category> defaultCategory = schemeCategoryManager.getDefaultCategory(issue);

        Function<Integer, Optional<Category>> categoryLoader = categoryId -> {
            Optional<Category> categoryOptional = schemeCategoryManager.getCategoryById(categoryId, issue, user);

            if (!categoryOptional.isPresent()) {
                return defaultCategory;
            }

            return categoryOptional;
        };

        return new Function<Integer, Optional<Category>>() {
            Map<Integer, Optional<Category>> categoryById = new HashMap<>();

            @Override
            public Optional<Category> apply(Integer integer) {
                return categoryById.computeIfAbsent(integer, categoryLoader);
            }
        };
    }

    public void convertTempAttachmentsToJiraAttachmentIds(List<CategorizedTempAttachment> tempAttachments, Issue issue, ApplicationUser user) {
        // If the issue has no attachments, no temp entry can match, so the method returns early.
        List<Attachment> issueAttachments = new LinkedList<>(attachmentManager.getAttachments(issue));
        if (issueAttachments.isEmpty()) {
            return;
        }

        Function<Integer, Optional<Category>> categoryByIdFunction = getCategoryByIdFunction(issue, user);
        // Keys are lowercased file names, so when two issue attachments differ only in case, the
        // one put last wins.
        Map<String, Attachment> attachmentByLowerCaseName = getAttachmentByLowerCaseName(issueAttachments);

        // A temp entry whose category id is unknown and whose issue has no default category is
        // skipped.
        for (CategorizedTempAttachment tempAttachment : tempAttachments) {
            int categoryId = tempAttachment.getCategoryId();
            categoryByIdFunction.apply(categoryId).ifPresent(category -> {
                String attachmentName = tempAttachment.getName().toLowerCase();
                // remove makes each issue attachment usable once. For example, temp entries
                // "Report.PDF" and "report.pdf" match a single attachment, and only the first
                // entry links it.
                Optional.ofNullable(attachmentByLowerCaseName.remove(attachmentName))
                        .ifPresent(attachment ->
                                smartAttachmentManager.addAttachmentId(issue, category, attachment.getId(), user));
            });
        }
    }

    private Map<String, Attachment> getAttachmentByLowerCaseName(Collection<Attachment> attachments) {
        Map<String, Attachment> result = new HashMap<>();
        attachments.forEach(attachment -> {
            result.put(attachment.getFilename().toLowerCase(), attachment);
        });
        return result;
    }

    public void convertTmpAttachmentNameToId(long attachmentId, String attachmentName, Issue issue, ApplicationUser user) {
        smartAttachmentManager.convertTmpAttachmentNameToId(attachmentId, attachmentName, issue, user);
    }

    public void convertTmpAttachmentNameToDocumentRevision(long issueId, String attachmentName, long attachmentId, ApplicationUser user) {
        // Only the latest temporary attachment with that name on the issue is converted; if there
        // is none, nothing happens.
        documentManager.getLastTmpAttachmentByAttachmentName(issueId, attachmentName)
                .ifPresent(lastTmpAttachment ->
                        documentManager.convertTmpAttachmentToDocumentRevision(lastTmpAttachment, attachmentId, user));
    }

    public void moveAttachmentToIssue(long sourceProjectId, Issue targetIssue) {
        log.debug("Try update issue link for smart attachments. {}", targetIssue.getKey());

        List<Attachment> attachments = attachmentManager.getAttachments(targetIssue);
        if (attachments.isEmpty()) {
            log.debug("Issue hasn't got attachments {}", targetIssue.getKey());
            return;
        }

        List<Long> ids = attachments.stream().map(Attachment::getId).collect(Collectors.toList());
        // Attachments with no stored category info leave the method early, before any scheme is
        // looked up.
        Collection<AttachmentInfo> infos = smartAttachmentManager.getAttachmentInfo(ids);
        if (infos.isEmpty()) {
            log.debug("Issue hasn't got link for smart attachments {}", targetIssue.getKey());
            return;
        }

        // If the source project has no scheme, the links are kept. A target with no scheme, or
        // with a scheme of a different id, drops the category links of every attachment on the
        // issue.
        schemeCategoryManager.getScheme(sourceProjectId).ifPresent(sourceSchema -> {
            log.debug("Found source schema for smart attachment. {}, {}", sourceSchema.getId(), targetIssue.getKey());

            boolean needResetCategories = schemeCategoryManager.getScheme(targetIssue.getProjectId()).map(targetSchema -> {
                log.debug("Found target schema for smart attachment. {}, {}", targetSchema.getId(), targetIssue.getKey());
                return !sourceSchema.getId().equals(targetSchema.getId());
            }).orElse(true);

            if (needResetCategories) {
                log.debug("Remove categories for smart attachments from issue {}", targetIssue.getKey());
                smartAttachmentManager.removeAttachmentIds(ids);
            }
        });
    }
}
