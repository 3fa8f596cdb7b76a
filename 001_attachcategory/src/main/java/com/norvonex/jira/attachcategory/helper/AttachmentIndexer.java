/*
 * Maintains a JSON issue property named "attachment" that lists an issue's attachment file names,
 * author names and document view names, and can rebuild it for every issue. indexIssue chooses a
 * user who may edit the issue: the caller, or else the project lead. It then cleans up
 * attachments, collects the values and sets the property through IssuePropertyService after
 * validation. indexAllIssues runs under a cluster-wide lock and publishes an IndexingStatus in
 * AttachmentsCache after each issue. Both methods return immediately when the license is not
 * active.
 */
package com.norvonex.jira.attachcategory.helper;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.attachment.IssueAttachmentService;
import com.norvonex.jira.attachcategory.cache.AttachmentsCache;
import com.norvonex.jira.attachcategory.document.SmartDocumentService;
import com.norvonex.jira.attachcategory.entity.IndexProperties;
import com.norvonex.jira.attachcategory.entity.IndexingStatus;
import com.norvonex.jira.attachcategory.license.LicenseManager;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentIndexer {
    /**
     * The name is derived from the class name, so every instance and node asks ClusterLockService
     * for the same lock.
     */
    private static final String INDEX_LOCK_NAME = AttachmentIndexer.class.getName() + ".indexLock";
    private static Logger log = LoggerFactory.getLogger(AttachmentIndexer.class);
    private IssuePropertyService issuePropertyService;
    private ProjectManager projectManager;
    private IssueManager issueManager;
    private AttachmentManager attachmentManager;
    private AttachmentsCache cache;
    private IssueAttachmentService issueAttachmentService;
    private SmartDocumentService smartDocumentService;
    private LicenseManager licenseManager;
    private SmartPermissionManager smartPermissionManager;
    private JsonSerializer jsonSerializer;
    private ClusterLock clusterLock;

    @Autowired
    public AttachmentIndexer(@ComponentImport IssuePropertyService issuePropertyService,
                             @ComponentImport ProjectManager projectManager,
                             @ComponentImport IssueManager issueManager,
                             @ComponentImport AttachmentManager attachmentManager,
                             AttachmentsCache attachmentsCache,
                             IssueAttachmentService issueAttachmentService,
                             SmartDocumentService smartDocumentService,
                             LicenseManager licenseManager,
                             SmartPermissionManager smartPermissionManager,
                             JsonSerializer jsonSerializer,
                             @ComponentImport ClusterLockService clusterLockService) {
        this.issuePropertyService = issuePropertyService;
        this.projectManager = projectManager;
        this.issueManager = issueManager;
        this.attachmentManager = attachmentManager;
        this.cache = attachmentsCache;
        this.smartDocumentService = smartDocumentService;
        this.licenseManager = licenseManager;
        this.smartPermissionManager = smartPermissionManager;
        this.jsonSerializer = jsonSerializer;
        this.issueAttachmentService = issueAttachmentService;

        // The lock handle is fetched once here; each full run acquires and releases it.
        this.clusterLock = clusterLockService.getLockForName(INDEX_LOCK_NAME);
    }

    /**
     * Returns null when the issue has no project, which indexIssue treats as having no fallback
     * user.
     */
    private ApplicationUser getProjectLead(Issue issue) {
        Project project = issue.getProjectObject();
        if (project == null) {
            return null;
        }
        return project.getProjectLead();
    }

    /**
     * The issue must be non-null. The property is written as the chosen owner user, not
     * necessarily as the caller.
     */
    public void indexIssue(Issue issue, ApplicationUser user) {

        if (!licenseManager.isActive()) return;

        // Fallback order: use the caller if they can edit the issue, else the project lead. If
        // neither can edit, return without cleaning attachments or touching the property.
        ApplicationUser ownerUser = user;
        if (!smartPermissionManager.canEditIssue(issue, ownerUser)) {
            ownerUser = getProjectLead(issue);
            if (ownerUser == null || !smartPermissionManager.canEditIssue(issue, ownerUser)) {
                return;
            }
        }
        // Cleanup runs before attachments are listed, so the collected names reflect its result.
        issueAttachmentService.cleanupInappropriateAttachments(issue);
        // Sets drop duplicates: two files named a.pdf are stored once. Each author adds both a
        // display name and a username, so either form appears in the property.
        Set<String> names = new HashSet<>();
        Set<String> authors = new HashSet<>();
        for (Attachment attachment : attachmentManager.getAttachments(issue)) {
            names.add(attachment.getFilename());
            if (attachment.getAuthorObject() != null) {
                authors.add(attachment.getAuthorObject().getDisplayName());
                authors.add(attachment.getAuthorObject().getName());
            }
        }

        Long issueId = issue.getId();
        Set<String> documentNames = smartDocumentService.getDocumentViewNamesByIssueId(issueId);
        String customPropertyValue = getParamsForPropertyInput(names, authors, documentNames);
        EntityPropertyService.PropertyInput input = new EntityPropertyService.PropertyInput(customPropertyValue, "attachment");
        // Validation runs as the owner user. When it fails, only a warning is logged and the
        // existing property stays as it was.
        EntityPropertyService.SetPropertyValidationResult result = issuePropertyService.validateSetProperty(ownerUser, issueId, input);
        if (result.isValid()) {
            issuePropertyService.setProperty(ownerUser, result);
        } else {
            log.warn(result.getErrorCollection().getErrorMessages().toString());
        }
    }

    public void indexAllIssues(ApplicationUser user) {
        if (!licenseManager.isActive()) return;

        // tryLock does not wait. If another run holds the lock on any node, this call logs a
        // warning and returns.
        if (clusterLock.tryLock()) {
            try {
                IndexingStatus status = cache.getIndexingStatus();
                status.setIndexed(0L);
                status.setIndexing(true);
                cache.setIndexingStatus(status);
                List<Project> projects = projectManager.getProjectObjects();
                // The total is summed before the loop, so it can differ from the number of issues
                // actually visited if issues change during the run.
                status.setTotal(getAllIssuesCount(projects));
                cache.setIndexingStatus(status);
                for (Project project : projects) {
                    for (Long issueId : issueManager.getIssueIdsForProject(project.getId())) {
                        // Every issue is indexed with the same caller, and indexIssue applies its
                        // own project-lead fallback per issue.
                        indexIssue(issueManager.getIssueObject(issueId), user);
                        status.incrementIndexed();
                        // Writing after each issue lets getIndexingStatus show progress, for
                        // example 250 of 1000.
                        cache.setIndexingStatus(status);
                    }
                }
                status.setIndexing(false);
                cache.setIndexingStatus(status);
            } catch (Exception e) {
                log.error("Error indexing attachments", e);
            } finally {
                // This runs after success or error, so the cache then holds a new default
                // IndexingStatus and the earlier indexing=false write is replaced. The lock is
                // released only here, after a successful tryLock.
                cache.setIndexingStatus(new IndexingStatus());
                clusterLock.unlock();
            }
        } else {
            log.warn("Indexation is in progress. New indexation thread cannot be started.");
        }
    }

    /**
     * Reads from the shared cache, so it returns whatever the running job last stored, or the
     * default status when no run is active.
     */
    public IndexingStatus getIndexingStatus() {
        return cache.getIndexingStatus();
    }

    /**
     * Sums per-project counts in a primitive long and boxes the result; an empty project list
     * gives 0.
     */
    private Long getAllIssuesCount(List<Project> projects) {
        long issueCount = 0;
        for (Project project : projects) {
            issueCount += issueManager.getIssueCountForProject(project.getId());
        }
        return issueCount;
    }

    /**
     * The three collections are wrapped in IndexProperties and serialized to the JSON text stored
     * as the property value.
     */
    private String getParamsForPropertyInput(Collection<String> attachmentNames, Collection<String> attachmentAuthors, Collection<String> documentNames) {
        return jsonSerializer.serialize(new IndexProperties(attachmentNames, attachmentAuthors, documentNames));
    }
}
