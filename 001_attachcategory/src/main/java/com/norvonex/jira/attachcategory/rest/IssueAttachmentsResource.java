/*
 * REST endpoints under /attachments that let the issue view list, upload, rename, move, version,
 * archive, delete, download, mail and reorder categorized attachments, and that store per-user
 * category settings. Each handler resolves the issue or project and the logged-in user from the
 * authentication context, checks permissions through SmartPermissionManager, and then hands the
 * real work to the attachment, document, scheme or settings services. Most write operations go
 * through IssueAttachmentService or SmartAttachmentManager, which return a ServiceResult;
 * toResponseStatus turns its error type into an HTTP status. Downloads build a temporary zip file,
 * stream it into the raw servlet response, and delete the file afterwards. The resource holds no
 * mutable state of its own beyond the injected collaborators, so each request is handled
 * independently.
 */
package com.norvonex.jira.attachcategory.rest;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.servlet.MimeSniffingKit;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.norvonex.jira.attachcategory.ServiceError;
import com.norvonex.jira.attachcategory.ServiceResult;
import com.norvonex.jira.attachcategory.ao.service.UserSettingsService;
import com.norvonex.jira.attachcategory.attachment.AttachmentArchiveService;
import com.norvonex.jira.attachcategory.attachment.IssueAttachmentService;
import com.norvonex.jira.attachcategory.attachment.SmartAttachmentManager;
import com.norvonex.jira.attachcategory.cache.AttachmentsCache;
import com.norvonex.jira.attachcategory.cache.entity.CommentsCacheEntity;
import com.norvonex.jira.attachcategory.document.DocumentManager;
import com.norvonex.jira.attachcategory.document.SmartDocument;
import com.norvonex.jira.attachcategory.entity.AutocompleteEntity;
import com.norvonex.jira.attachcategory.entity.CategorizedTempAttachment;
import com.norvonex.jira.attachcategory.entity.Settings;
import com.norvonex.jira.attachcategory.entity.SmartAttachmentData;
import com.norvonex.jira.attachcategory.entity.SmartCategory;
import com.norvonex.jira.attachcategory.entity.SmartCategoryDocument;
import com.norvonex.jira.attachcategory.helper.AttachmentIndexer;
import com.norvonex.jira.attachcategory.license.LicenseManager;
import com.norvonex.jira.attachcategory.mail.EmailParams;
import com.norvonex.jira.attachcategory.mail.MailSender;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.rest.response.ResponseService;
import com.norvonex.jira.attachcategory.rest.view.RestViewEntityFactory;
import com.norvonex.jira.attachcategory.rest.view.ViewEntity;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.scheme.dto.entity.ProjectScheme;
import com.norvonex.jira.attachcategory.util.FileUtil;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.collect.Lists.newArrayList;
import static com.norvonex.jira.attachcategory.util.ProjectSchemeHelper.getCategoryById;
import static java.util.Collections.singletonList;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_ACCEPTABLE;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.PRECONDITION_FAILED;
import static org.apache.commons.lang.StringUtils.isBlank;

/**
 * Anonymous access is allowed at the REST layer, so getLoggedInUser can return null and every
 * handler must do its own permission or null-user check. The handlers differ here: some reply
 * FORBIDDEN, some do nothing and still answer 200, and some pass the null user on to the services.
 */
@Path("/attachments")
@AnonymousAllowed
public class IssueAttachmentsResource {

    private static final Logger log = LoggerFactory.getLogger(IssueAttachmentsResource.class);

    private static final String APPLICATION_ZIP = "application/zip";

    private UserSettingsService userSettingsService;
    private IssueManager issueManager;
    private ProjectManager projectManager;
    private SmartPermissionManager smartPermissionManager;
    private JiraAuthenticationContext authenticationContext;
    private JsonSerializer jsonSerializer;
    private AttachmentManager attachmentManager;
    private AttachmentService attachmentService;
    private AttachmentsCache attachmentsCache;
    private AttachmentIndexer attachmentIndexer;
    private CommentManager commentManager;
    private MailSender mailSender;
    private IssueAttachmentService issueAttachmentService;
    private DocumentManager documentManager;
    private AttachmentArchiveService attachmentArchiveService;
    private RestViewEntityFactory restViewEntityFactory;
    private LicenseManager licenseManager;
    private MimeSniffingKit mimeSniffingKit;
    private ResponseService responseService;
    private SmartAttachmentManager smartAttachmentManager;
    private SchemeCategoryManager schemeCategoryManager;

    @Inject
    public IssueAttachmentsResource(UserSettingsService userSettingsService,
                                    @ComponentImport IssueManager issueManager,
                                    @ComponentImport ProjectManager projectManager,
                                    SmartPermissionManager smartPermissionManager,
                                    @JiraImport JiraAuthenticationContext authenticationContext,
                                    JsonSerializer jsonSerializer,
                                    @ComponentImport AttachmentManager attachmentManager,
                                    @JiraImport AttachmentService attachmentService,
                                    AttachmentsCache attachmentsCache,
                                    AttachmentIndexer attachmentIndexer,
                                    AttachmentArchiveService attachmentArchiveService,
                                    @ComponentImport CommentManager commentManager,
                                    MailSender mailSender,
                                    IssueAttachmentService issueAttachmentService,
                                    DocumentManager documentManager,
                                    RestViewEntityFactory restViewEntityFactory,
                                    LicenseManager licenseManager,
                                    ResponseService responseService,
                                    SmartAttachmentManager smartAttachmentManager,
                                    SchemeCategoryManager schemeCategoryManager,
                                    MimeSniffingKit mimeSniffingKit) {
        this.userSettingsService = userSettingsService;
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.authenticationContext = authenticationContext;
        this.smartPermissionManager = smartPermissionManager;
        this.jsonSerializer = jsonSerializer;
        this.attachmentManager = attachmentManager;
        this.attachmentService = attachmentService;
        this.attachmentsCache = attachmentsCache;
        this.mailSender = mailSender;
        this.restViewEntityFactory = restViewEntityFactory;
        this.issueAttachmentService = issueAttachmentService;
        this.attachmentIndexer = attachmentIndexer;
        this.commentManager = commentManager;
        this.documentManager = documentManager;
        this.attachmentArchiveService = attachmentArchiveService;
        this.licenseManager = licenseManager;
        this.mimeSniffingKit = mimeSniffingKit;
        this.responseService = responseService;
        this.smartAttachmentManager = smartAttachmentManager;
        this.schemeCategoryManager = schemeCategoryManager;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIssueCategories(@QueryParam("issueKey") String issueKey, @QueryParam("extraAttributes") Boolean extraAttributes) {
        // An inactive license yields 204 with no body rather than an error, so callers can tell it
        // apart from a permission failure.
        if (!licenseManager.isActive()) {
            return Response.noContent().build();
        }
        if (StringUtils.isBlank(issueKey)) {
            return Response.status(PRECONDITION_FAILED).build();
        }
        ApplicationUser user = authenticationContext.getLoggedInUser();
        // An unknown key and an issue the user may not see both become an empty Optional, and so
        // both get the same 403 response.
        Optional<Issue> issueOptional = Optional.ofNullable(getIssue(issueKey))
                .filter(issue -> smartPermissionManager.canViewIssue(issue, user));
        if (!issueOptional.isPresent()) {
            return Response.status(FORBIDDEN).build();
        }
        Issue issue = issueOptional.get();

        // A missing extraAttributes parameter counts as false. True selects the richer category
        // view, and false selects the plain attachments view. Both views are built from the same
        // project scheme.
        boolean includeExtraAttributes = Optional.ofNullable(extraAttributes).orElse(false);
        Function<ProjectScheme, ViewEntity> toViewEntity = includeExtraAttributes ?
                projectScheme -> restViewEntityFactory.makeIssueCategories(projectScheme, issue) :
                projectScheme -> restViewEntityFactory.makeIssueAttachments(projectScheme, issue);

        // Without a project scheme for this issue and user, the result is 403. Otherwise the
        // chosen view entity is serialized to JSON and returned with 200.
        Response.ResponseBuilder builder = schemeCategoryManager.getProjectScheme(issue, user)
                .map(toViewEntity)
                .map(view -> jsonSerializer.serialize(view))
                .map(Response::ok)
                .orElse(Response.status(FORBIDDEN));

        return builder.build();
    }

    @POST
    @Path("settings")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setSettings(@FormParam("projectKey") String projectKey,
                                @FormParam("id") Integer id,
                                @FormParam("value") Boolean value) {
        // Answers 200 even when nothing is saved, which happens when the user is anonymous, the
        // project key is null, or no project has that key.
        Optional<ApplicationUser> userOptional = Optional.ofNullable(authenticationContext.getLoggedInUser());
        userOptional.ifPresent(user -> {
            Optional.ofNullable(projectKey)
                    .flatMap(this::getProject)
                    .map(Project::getId)
                    .ifPresent(projectId -> {
                        // This is a read-modify-write cycle. The stored settings, or a fresh
                        // Settings object when the user has none for this project, get one
                        // category flag changed and are then saved back whole. For example, id=3
                        // and value=false change only category 3's flag and keep every other
                        // stored value.
                        Settings settings = userSettingsService.getSettings(user.getKey(), projectId)
                                .orElse(new Settings());
                        settings.setCat(id, value);
                        userSettingsService.setSettings(user.getKey(), projectId, settings);
                    });
        });
        return Response.ok().build();
    }

    @POST
    @Path("fd")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setFeatureDiscovery() {
        // Records the feature-discovery version for the current user. For an anonymous request
        // this does nothing and still answers 200.
        Optional.ofNullable(authenticationContext.getLoggedInUser()).map(ApplicationUser::getKey).ifPresent(userSettingsService::saveFDVersion);
        return Response.ok().build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response addAttachments(@FormParam("issueKey") String issueKey,
                                   @FormParam("issueId") Long issueId,
                                   @FormParam("tempAttachments") String tempAttachmentsJson) {
        // The issue key takes priority over the issue id; the id is used only when the key is
        // blank.
        Issue issue = getIssue(issueKey, issueId);
        ApplicationUser user = authenticationContext.getLoggedInUser();
        // The temp attachments arrive as a JSON string, and the service parses them and attaches
        // them to the issue. Any permission or parameter error comes back inside the ServiceResult
        // rather than as an exception.
        ServiceResult<Boolean> serviceResult =
                issueAttachmentService.addTempAttachmentsFromJSON(issue, user, tempAttachmentsJson);
        if (serviceResult.hasError()) {
            return Response.status(toResponseStatus(serviceResult.getError())).build();
        }
        return Response.ok().build();
    }

    /**
     * Maps service error types to HTTP statuses: NOT_PERMITTED and NO_LICENSE become 403,
     * EMPTY_STRING and NULL_PARAMETER become 412, and every other type becomes 500. For example, a
     * NULL_PARAMETER error from addAttachments yields 412.
     */
    private Response.Status toResponseStatus(@Nonnull ServiceError error) {
        switch (error.getType()) {
            case NOT_PERMITTED:
                return FORBIDDEN;
            case EMPTY_STRING:
            case NULL_PARAMETER:
                return PRECONDITION_FAILED;
            case NO_LICENSE:
                return FORBIDDEN;
            default:
                return Response.Status.INTERNAL_SERVER_ERROR;
        }
    }

    //add version for attachment
    @POST
    @Path("version")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addVersion(@FormParam("issueKey") String issueKey,
                               @FormParam("catId") Integer targetCategoryId,
                               @FormParam("parent") Long parent,
                               @FormParam("skipTemp") @DefaultValue("false") boolean skipTemp,
                               @FormParam("documentId") Integer targetDocumentId,
                               @FormParam("name") String documentName,
                               @FormParam("attachments") List<String> attachmentNames) {
        Issue issue = getIssue(issueKey);
        ApplicationUser user = authenticationContext.getLoggedInUser();
        // The edit permission is checked before the parent parameter, so an unauthorized caller
        // gets 403 even when the request is also malformed.
        if (!smartPermissionManager.canEditAttachments(issue, user)) {
            return Response.status(FORBIDDEN).build();
        }
        // A parent is required because a new document may have to be created below, and
        // createDocument takes it.
        if (parent == null) {
            log.warn("Parent must be not null");
            return Response.status(PRECONDITION_FAILED).build();
        }
        // The target category is looked up in the user's SmartAttachmentData and not in the raw
        // project scheme. A catId not found there falls through to categoryNotFound at the end.
        SmartAttachmentData smartAttachmentData = issueAttachmentService.getSmartAttachmentData(issue, user);
        return smartAttachmentData.getSmartCategory(targetCategoryId).map(category -> {
            long issueId = issue.getId();
            // Reuses the existing document when targetDocumentId resolves to one. Otherwise a new
            // document is created from documentName and parent. So a null or stale documentId
            // silently starts a new document and does not fail.
            int documentId = Optional.ofNullable(targetDocumentId)
                    .flatMap(documentManager::getSmartDocumentByDocumentId)
                    .map(SmartDocument::getDocumentId)
                    .orElseGet(() -> documentManager.createDocument(issueId, documentName, parent, user));
            // Registers the uploaded file names as pending attachments of the document. The
            // following steps tie the same names to the target category as temp attachments.
            documentManager.createTmpAttachmentsByAttachmentNames(issueId, documentId, attachmentNames);
            // Builds one categorized temp attachment per name, each carrying the target category
            // id. For example, names [a.pdf, b.pdf] with catId 5 give two entries, both in
            // category 5.
            List<CategorizedTempAttachment> tempAttachments = attachmentNames.stream()
                    .map(attachmentName -> CategorizedTempAttachment.builder()
                            .name(attachmentName))
                    .map(builder -> builder.categoryId(targetCategoryId))
                    .map(CategorizedTempAttachment.Builder::build)
                    .collect(Collectors.toList());
            // When skipTemp is true, the document links are still created but the category
            // assignment is left for a later call, which is expected to add the temp attachments
            // itself.
            if (skipTemp) {
                log.debug("Add temp invoked later");
            } else {
                smartAttachmentManager.addTempAttachments(issue, user, tempAttachments);
            }
            return Response.ok().build();
        }).orElseGet(() -> responseService.categoryNotFound(targetCategoryId));

    }

    @POST
    @Path("revision-comment")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveAsRevisionAndCreateComment(@FormParam("attachmentId") Long attachmentId,
                                                   @FormParam("commentContent") String commentContent,
                                                   @FormParam("catId") Integer targetCategoryId,
                                                   @FormParam("parent") Long parent,
                                                   @FormParam("documentId") Integer targetDocumentId,
                                                   @FormParam("documentName") String documentName) {
        // The issue is taken from the attachment itself, so no issue key is needed. The attachment
        // id has to exist for getIssue to be reachable.
        Attachment attachment = attachmentManager.getAttachment(attachmentId);
        Issue issue = attachment.getIssue();
        ApplicationUser user = authenticationContext.getLoggedInUser();
        if (!smartPermissionManager.canEditAttachments(issue, user)) {
            return Response.status(FORBIDDEN).build();
        }

        // The checks run in order: edit permission (403), project scheme (412), catId present
        // (412), then both categories resolvable (category not found).
        Optional<ProjectScheme> schemeOptional = schemeCategoryManager.getProjectScheme(issue, user);
        if (!schemeOptional.isPresent()) {
            return Response.status(PRECONDITION_FAILED).build();
        }

        if (targetCategoryId == null) {
            log.warn("Target category id (parameter catId) is null");
            return Response.status(PRECONDITION_FAILED).build();
        }
        ProjectScheme projectScheme = schemeOptional.get();
        Optional<Category> sourceCategoryOptional =
                getAttachmentCategory(projectScheme, issue, attachmentId);
        Optional<Category> targetCategoryOptional =
                getCategoryById(projectScheme).apply(targetCategoryId);
        if (!sourceCategoryOptional.isPresent() || !targetCategoryOptional.isPresent()) {
            // Either the source or the target category may be missing, so -1 is passed rather than
            // one particular id.
            return responseService.categoryNotFound(-1);
        }
        Category sourceCategory = sourceCategoryOptional.get();
        Category targetCategory = targetCategoryOptional.get();
        // The attachment is moved only when its current category differs from the target. Making
        // it a revision below happens in both cases.
        if (!sourceCategory.equals(targetCategory)) {
            smartAttachmentManager.moveAttachmentIdsToCategory(issue,
                    targetCategory, Collections.singletonList(attachmentId), user);
        }

        Long issueId = issue.getId();
        // Same document choice as in addVersion: an existing document when the id resolves,
        // otherwise a new one named documentName under parent.
        Integer documentId = Optional.ofNullable(targetDocumentId)
                .flatMap(documentManager::getSmartDocumentByDocumentId)
                .map(SmartDocument::getDocumentId)
                .orElseGet(() -> documentManager.createDocument(issueId, documentName, parent, user));
        documentManager.createRevisionByAttachmentId(issueId, documentId, attachmentId, user);

        // A comment is written only when there is non-empty text and the current user may comment.
        // Otherwise the revision is still created and the call answers 200.
        if (commentContent != null && !commentContent.isEmpty() && smartPermissionManager.canAddComments(issue)) {
            String issueKey = issue.getKey();
            CommentsCacheEntity commentsCacheEntity = new CommentsCacheEntity(attachmentId, commentContent);
            // The cache entry pairing this attachment id with the comment text is stored under the
            // issue key before the Jira comment is created.
            attachmentsCache.addComment(issueKey, commentsCacheEntity);
            commentManager.create(issue, user, commentContent, true);
        }
        return Response.ok().build();
    }

    private Optional<Category> getAttachmentCategory(ProjectScheme scheme, Issue issue, Long attachmentId) {
        // Empty when the attachment has no category id recorded, or when that id is not a category
        // of the given scheme.
        return issueAttachmentService.getAttachmentCategoryId(issue, attachmentId).flatMap(getCategoryById(scheme));
    }

    @POST
    @Path("remove")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeAttachments(@FormParam("issueKey") String issueKey,
                                      @FormParam("ids") List<Long> ids) {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        Issue issue = getIssue(issueKey);
        SmartAttachmentData smartAttachmentData = issueAttachmentService.getSmartAttachmentData(issue, user);
        // Expanding the ids to include document revisions means that deleting a document's
        // attachment also deletes its revisions. The permission check then covers that whole
        // expanded set.
        Collection<Attachment> attachments = smartAttachmentData.getAttachmentsIncludeDocRevisions(ids);
        if (smartPermissionManager.canDeleteAttachments(attachments, user)) {
            // A partial failure also yields 403, even though some attachments in the set may
            // already have been deleted.
            return deleteJiraAttachments(attachments, user) ? Response.ok().build() : Response.status(FORBIDDEN).build();
        }
        return Response.status(FORBIDDEN).build();
    }

    /**
     * Returns true only when every deletion reported no errors, and true for an empty collection.
     * A failure does not stop the loop; the remaining attachments are still attempted.
     */
    private boolean deleteJiraAttachments(Collection<Attachment> attachments, ApplicationUser user) {
        boolean deleted = true;
        for (Attachment attachment : attachments) {
            // A fresh service context is made for each attachment, so an error on one attachment
            // is not counted against the ones after it.
            JiraServiceContextImpl serviceContext = new JiraServiceContextImpl(user);
            attachmentService.delete(serviceContext, attachment.getId());
            deleted &= !serviceContext.getErrorCollection().hasAnyErrors();
        }
        return deleted;
    }

    @POST
    @Path("move")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveAttachment(@FormParam("issueKey") String issueKey,
                                   @FormParam("toCatId") Integer targetCategoryId,
                                   @FormParam("attachments") List<Long> attachmentIds) {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        Issue issue = getIssue(issueKey);
        // Permission and category checks are left to the service. Its error type is turned into a
        // status by toResponseStatus.
        ServiceResult<Boolean> serviceResult =
                issueAttachmentService.moveAttachmentIdsToCategory(attachmentIds, targetCategoryId, issue, user);
        if (serviceResult.hasError()) {
            return Response.status(toResponseStatus(serviceResult.getError())).build();
        }
        return Response.ok().build();
    }

    @POST
    @Path("rename")
    @Produces(MediaType.APPLICATION_JSON)
    public Response renameAttachment(@FormParam("issueKey") String issueKey,
                                     @FormParam("id") Long id,
                                     @FormParam("catId") Integer categoryId,
                                     @FormParam("name") String name,
                                     @FormParam("documentId") Integer documentId) {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        Issue issue = getIssue(issueKey);

        if (!smartPermissionManager.canEditAttachments(issue, user)) {
            return Response.status(FORBIDDEN).build();
        }

        // The catId must name a category available to this user on this issue. An unknown one
        // stops the request before anything is renamed.
        Optional<Category> categoryOptional = schemeCategoryManager.getCategoryById(categoryId, issue, user);
        if (!categoryOptional.isPresent()) {
            return responseService.categoryNotFound(categoryId);
        }
        boolean isDocument = documentId != null;
        // With a documentId, the document is renamed, and if the id does not resolve nothing is
        // renamed and the call still answers 200. Without one, the attachment id is renamed.
        if (isDocument) {
            documentManager.getSmartDocumentByDocumentId(documentId)
                    .ifPresent(smartDocument -> documentManager.renameDocument(smartDocument.getDocumentId(), name));
        } else {
            smartAttachmentManager.renameAttachment(id, name, issue, user);
        }
        // The issue is reindexed after either kind of rename.
        attachmentIndexer.indexIssue(issue, user);
        return Response.ok().build();
    }

    // Removes the current user's temp attachments
    @GET
    @Path("reset")
    public Response resetUserTempAttachments() {
        // Removes the pending temp attachments that belong to the current user, across issues,
        // because no issue parameter is involved.
        ApplicationUser user = authenticationContext.getLoggedInUser();
        smartAttachmentManager.removeUserTempAttachments(user);
        return Response.ok().build();
    }

    @GET
    @Path("download-cat")
    @Produces(APPLICATION_ZIP)
    public Response downloadCat(@QueryParam("issueKey") String issueKey,
                                @QueryParam("catId") Integer catId,
                                @Context HttpServletResponse response) {
        Issue issue = getIssue(issueKey);
        ApplicationUser user = authenticationContext.getLoggedInUser();
        if (!smartPermissionManager.canViewIssue(issue, user)) {
            return Response.status(FORBIDDEN).build();
        }
        SmartAttachmentData smartAttachmentData = issueAttachmentService.getSmartAttachmentData(issue, user);
        // The category is resolved from the user's attachment data, and an unknown catId gives
        // categoryNotFound. The zip holds the category's attachments merged with its documents'
        // attachments.
        return smartAttachmentData.getSmartCategory(catId).map(smartCategory -> {
            Integer categoryId = smartCategory.getCategoryId();
            Collection<Attachment> attachments = smartCategory.getMergedAttachmentsAndDocuments();
            // The temp file name is derived from the issue and category id, and the file name
            // shown to the browser is built separately from the key, id and category name.
            String tempFileName = FileUtil.createTempZipFile(issue, categoryId);
            try {
                File zipFile = attachmentArchiveService.createZipArchive(tempFileName, attachments,
                        Attachment::getFilename);
                String downloadFileName = FileUtil.generateDownloadZipFileName(issueKey, categoryId,
                        smartCategory.getCategoryName());
                // The inner finally deletes the temp zip whether or not streaming succeeds. An
                // IOException from building or writing is turned into 500 here, unlike
                // downloadBulk and downloadDoc, which let it propagate.
                try {
                    writeZipFileToResponse(response, zipFile, downloadFileName);
                } finally {
                    zipFile.delete();
                }
                return Response.ok().build();
            } catch (IOException e) {
                return Response.status(INTERNAL_SERVER_ERROR).build();
            }
        }).orElseGet(() -> responseService.categoryNotFound(catId));
    }

    @GET
    @Path("download-bulk")
    @Produces(APPLICATION_ZIP)
    public Response downloadBulk(@QueryParam("issueKey") String issueKey,
                                 @QueryParam("ids") List<Long> ids,
                                 @Context HttpServletResponse response) throws IOException {
        Issue issue = getIssue(issueKey);
        ApplicationUser user = authenticationContext.getLoggedInUser();
        if (!smartPermissionManager.canViewIssue(issue, user)) {
            return Response.status(FORBIDDEN).build();
        }

        SmartAttachmentData attachmentData = issueAttachmentService.getSmartAttachmentData(issue, user);
        // The requested ids pass through the user's attachment data, so the zip holds only the
        // attachments that getAttachments returns for them.
        Collection<Attachment> attachments = attachmentData.getAttachments(ids);

        // The issue key serves as the temp file name, and the download is offered as key.zip. For
        // example, key ABC-12 gives ABC-12.zip.
        File zipFile = attachmentArchiveService.createZipArchive(issueKey, attachments, Attachment::getFilename);
        String downloadFileName = issueKey + ".zip";
        try {
            writeZipFileToResponse(response, zipFile, downloadFileName);
        } finally {
            zipFile.delete();
        }
        return Response.ok().build();
    }

    @GET
    @Path("download-doc")
    @Produces(APPLICATION_ZIP)
    public Response downloadDoc(@QueryParam("issueKey") String issueKey,
                                @QueryParam("catId") Integer catId,
                                @QueryParam("docId") Integer docId,
                                @Context HttpServletResponse response) throws IOException {
        Issue issue = getIssue(issueKey);
        ApplicationUser user = authenticationContext.getLoggedInUser();
        // This check goes through the overload that takes the issue key, whereas the other
        // downloads pass the Issue object.
        if (!smartPermissionManager.canViewIssue(issueKey, user)) {
            return Response.status(FORBIDDEN).build();
        }
        SmartAttachmentData attachmentData = issueAttachmentService.getSmartAttachmentData(issue, user);
        Optional<SmartCategory> categoryOptional = attachmentData.getSmartCategory(catId);
        if (!categoryOptional.isPresent()) {
            return responseService.categoryNotFound(catId);
        }
        SmartCategory category = categoryOptional.get();
        // A null docId, or one that is not a document of this category, throws
        // WebApplicationException with 404. The other failures in this method return a Response
        // instead.
        SmartCategoryDocument document = Optional.ofNullable(docId).flatMap(category::getDocument)
                .orElseThrow(() -> new WebApplicationException(NOT_FOUND));
        // Only the document's attachments that the category reports as permitted go into the zip.
        Collection<Attachment> permittedAttachments = category.getPermittedAttachment(document.getAttachmentIds());
        String tempFileName = FileUtil.createTempZipFile(issue, document.getDocumentId());
        File zipFile = attachmentArchiveService.createZipArchive(tempFileName, permittedAttachments,
                Attachment::getFilename);
        String downloadFileName = FileUtil.generateDownloadZipFileName(issueKey, document.getViewName());
        try {
            writeZipFileToResponse(response, zipFile, downloadFileName);
        } finally {
            zipFile.delete();
        }
        return Response.ok().build();
    }

    private void writeZipFileToResponse(HttpServletResponse response, File zipFile, String fileName)
            throws IOException {
        // The file length is narrowed to int for the Content-Length header.
        int contentLength = Long.valueOf(zipFile.length()).intValue();
        response.setContentLength(contentLength);
        response.setContentType(APPLICATION_ZIP);
        // The headers, including the attachment disposition set by Jira's MimeSniffingKit, must be
        // set before the body is written, because they cannot change once output is committed.
        mimeSniffingKit.setAttachmentResponseHeaders(fileName, APPLICATION_ZIP, response);
        // The whole zip is read into memory and written in one call. The JAX-RS Response returned
        // afterwards carries no entity, because the body is already in the servlet response.
        byte[] bytes = Files.readAllBytes(zipFile.toPath());
        ServletOutputStream outputStream = response.getOutputStream();
        outputStream.write(bytes);
        outputStream.flush();
    }

    @POST
    @Path("reorder")
    @Produces(MediaType.APPLICATION_JSON)
    public Response reorder(@FormParam("key") String projectKey,
                            @FormParam("ids") List<Integer> ids) {
        // Same read-modify-write as setSettings, but it replaces the stored category order with
        // the given id list. An anonymous user or unknown project key is silently ignored.
        Optional<ApplicationUser> userOptional = Optional.ofNullable(authenticationContext.getLoggedInUser());
        userOptional.ifPresent(user -> {
            Optional.ofNullable(projectKey)
                    .flatMap(this::getProject)
                    .map(Project::getId)
                    .ifPresent(projectId -> {
                        Settings settings = userSettingsService.getSettings(user.getKey(), projectId)
                                .orElse(new Settings());
                        settings.setCategoriesOrder(ids);
                        userSettingsService.setSettings(user.getKey(), projectId, settings);
                    });
        });

        return Response.ok().build();
    }

    @Path("category/issue")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIssueCategories(@QueryParam("issueId") @DefaultValue("-1") long issueId) {
        // The license is checked before the parameter here, while getProjectCategories checks its
        // parameters first. An unlicensed request with no ids therefore gets 204 here but 406
        // there.
        if (!licenseManager.isActive()) {
            return Response.noContent().build();
        }
        if (issueId == -1) {
            return Response.status(NOT_ACCEPTABLE).build();
        }

        Issue issue = issueManager.getIssueObject(issueId);
        // An unknown issue id gives 204, the same as an inactive license or a missing scheme, and
        // not an error status.
        if (issue == null) {
            return Response.noContent().build();
        }

        ApplicationUser user = authenticationContext.getLoggedInUser();
        return schemeCategoryManager.getProjectScheme(issue, user)
                .map(projectScheme -> restViewEntityFactory.makeFormCategories(projectScheme))
                .map(viewEntity -> Response.ok(jsonSerializer.serialize(viewEntity)).build())
                .orElseGet(() -> Response.noContent().build());
    }

    @Path("category/project")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectCategories(@QueryParam("projectId") @DefaultValue("-1") long projectId,
                                         @QueryParam("issueTypeId") @DefaultValue("-1") long issueTypeId) {
        // Both ids are required, and -1 from either default gives 406.
        if (projectId == -1 || issueTypeId == -1) {
            return Response.status(NOT_ACCEPTABLE).build();
        }
        if (!licenseManager.isActive()) {
            return Response.noContent().build();
        }

        Project project = projectManager.getProjectObj(projectId);
        ApplicationUser user = authenticationContext.getLoggedInUser();
        Optional<ProjectScheme> projectSchemeOptional =
                schemeCategoryManager.getProjectScheme(project, issueTypeId, user);
        return projectSchemeOptional.map(projectScheme -> restViewEntityFactory.makeFormCategories(projectScheme))
                .map(viewEntity -> Response.ok(jsonSerializer.serialize(viewEntity)).build())
                .orElseGet(() -> Response.noContent().build());
    }

    @Path("cache")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response addAttachmentsCache(@FormParam("pid") Long projectId,
                                        @FormParam("issueTypeId") Long issueTypeId,
                                        @FormParam("summary") String summary,
                                        @FormParam("tempAttachments") String tempAttachmentsJson) {
        // The temp attachments are cached against project, issue type and summary, because no
        // issue exists yet to attach them to.
        Project project = projectManager.getProjectObj(projectId);
        ApplicationUser user = authenticationContext.getLoggedInUser();
        ServiceResult<Boolean> serviceResult =
                issueAttachmentService.addTempAttachmentsFromJSONToCache(
                        project, issueTypeId, user, summary, tempAttachmentsJson);
        if (serviceResult.hasError()) {
            return Response.status(toResponseStatus(serviceResult.getError())).build();
        }
        return Response.ok().build();
    }

    @POST
    @Path("archive")
    @Produces(MediaType.APPLICATION_JSON)
    public Response archive(@FormParam("issueKey") String issueKey,
                            @FormParam("ids") List<Long> attachmentIds,
                            @FormParam("docIds") List<Integer> documentIds,
                            @FormParam("cat") Integer targetCategoryId,
                            @FormParam("name") String name) {
        Issue issue = getIssue(issueKey);
        ApplicationUser user = authenticationContext.getLoggedInUser();
        // Attachments and documents are moved together into an archive called name within the
        // target category. The service does the validation, and its error maps to a status.
        ServiceResult serviceResult =
                issueAttachmentService.moveAttachmentsAndDocumentsToArchiveInCategory(attachmentIds, documentIds,
                        targetCategoryId, name, issue, user);
        if (serviceResult.hasError()) {
            return Response.status(toResponseStatus(serviceResult.getError())).build();
        }
        return Response.ok().build();
    }

    @POST
    @Path("send/mail")
    @Produces(MediaType.APPLICATION_JSON)
    public Response sendMail(@FormParam("issueKey") String issueKey,
                             @FormParam("subject") String subject,
                             @FormParam("message") String message,
                             @FormParam("ids") List<Long> attachments,
                             @FormParam("to") String to,
                             @FormParam("cc") String cc,
                             @FormParam("bcc") String bcc,
                             @FormParam("sendWithoutAttachments") Boolean sendWithoutAttachments,
                             @FormParam("copyOfEmailToComments") Boolean copyOfEmailToComments)
            throws Exception {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        Issue issue = getIssue(issueKey);
        // The requested ids pass through the user's attachment data before mailing, so only the
        // attachments it returns are sent.
        SmartAttachmentData attachmentData = issueAttachmentService.getSmartAttachmentData(issue, user);
        Collection<Attachment> attachmentList = attachmentData.getAttachments(attachments);
        // The sendWithoutAttachments and copyOfEmailToComments flags go unchanged into
        // EmailParams, null included. Any exception from sending propagates out of the resource.
        EmailParams emailParams = new EmailParams(to, cc, bcc, subject, message,
                sendWithoutAttachments, copyOfEmailToComments);
        mailSender.sendAttachmentsToEmail(issue, emailParams, user, attachmentList);
        return Response.ok().build();
    }

    @GET
    @Path("autocomplete")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAutocomplete(@QueryParam("query") String query) {
        final ApplicationUser user = authenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(FORBIDDEN).build();
        }

        // The user's stored addresses are kept as a JSON document and deserialized on each
        // request.
        final AutocompleteEntity entity = jsonSerializer.deserialize(
                userSettingsService.getMails(user.getKey()), AutocompleteEntity.class);

        // Iterates over a copy of the set so that entity.remove can change the underlying set
        // during the loop. The match is a case-sensitive substring test.
        for (String mail : newArrayList(entity.getMails())) {
            if (!mail.contains(StringUtils.defaultString(query))) {
                entity.remove(mail);
            }
        }

        final Set<String> mails = entity.getMails();
        // Keeps at most the first seven matches, in the set's iteration order. For example, ten
        // matches are cut to the first seven, and four matches are kept as they are.
        entity.setMails(new LinkedHashSet<String>(newArrayList(mails).subList(0, mails.size() > 7 ? 7 : mails.size())));
        return Response.ok(jsonSerializer.serialize(entity)).build();
    }

    // It is used only by Go Edit
    @POST
    @Path("goedit-integration/replace-move")
    @Produces(MediaType.TEXT_PLAIN)
    public Response moveOrReplaceAttachment(@FormParam("oldAttachId") Long oldAttachId,
                                            @FormParam("oldAttachName") String oldAttachName,
                                            @FormParam("oldAttachCategoryId") Integer oldAttachCategoryId,
                                            @FormParam("isReplace") Boolean isAttachmentReplaced,
                                            @FormParam("documentId") Integer documentId,
                                            @FormParam("parent") Long parent,
                                            @FormParam("issueKey") String issueKey) {
        Issue issue = getIssue(issueKey);
        // All of name, issue, old attachment id, category id and the replace flag are required,
        // and any missing one gives 412 before the permission check.
        if (isBlank(oldAttachName) || issue == null || oldAttachId == null || oldAttachCategoryId == null
                || isAttachmentReplaced == null) {
            return Response.status(PRECONDITION_FAILED).build();
        }
        ApplicationUser user = authenticationContext.getLoggedInUser();
        if (!smartPermissionManager.canEditAttachments(issue, user)) {
            return Response.status(FORBIDDEN).build();
        }
        Optional<Category> categoryOptional =
                schemeCategoryManager.getCategoryById(oldAttachCategoryId, issue, user);
        if (!categoryOptional.isPresent()) {
            return responseService.categoryNotFound(oldAttachCategoryId);
        }
        // The new attachment is found as the latest attachment on the issue with the old
        // attachment's name. Without one, the request gives 412.
        Optional<Long> newAttachIdOptional = issueAttachmentService.getLatestAttachIdByAttachName(issue, oldAttachName);
        if (!newAttachIdOptional.isPresent()) {
            return Response.status(PRECONDITION_FAILED).build();
        }
        boolean isDocument = documentId != null;
        Category category = categoryOptional.get();
        // Replacing a plain attachment in the default category needs no category or document
        // bookkeeping, so the call returns 200 immediately.
        if (isAttachmentReplaced && category.isDefaultCategory() && !isDocument) {
            return Response.ok().build();
        }
        Long issueId = issue.getId();
        long newAttachId = newAttachIdOptional.get();
        // Replace path: a document gets the new attachment as a revision, then the old attachment
        // is deleted if the user's attachment data permits it. The deletion outcome does not
        // change the response.
        if (isAttachmentReplaced) {
            if (isDocument) {
                documentManager.createRevisionByAttachmentId(issueId, documentId, newAttachId, user);
            }
            SmartAttachmentData attachmentData = issueAttachmentService.getSmartAttachmentData(issue, user);
            Collection<Attachment> permittedAttachment = attachmentData.getAttachments(singletonList(oldAttachId));
            deleteJiraAttachments(permittedAttachment, user);
        } else {
            int currentDocumentId;
            // Move path without a document: a new document named after the old attachment is
            // created with oldAttachId as its parent, and the new attachment becomes its revision.
            // For example, documentId=null and oldAttachId=10 create a document with parent 10.
            if (isDocument) {
                currentDocumentId = documentId;
            } else {
                currentDocumentId = documentManager.createDocument(issueId, oldAttachName, oldAttachId, user);
            }
            documentManager.createRevisionByAttachmentId(issueId, currentDocumentId, newAttachId, user);
        }
        // In every path that reaches here, the new attachment is finally assigned to the old
        // attachment's category.
        smartAttachmentManager.addAttachmentId(issue, category, newAttachId, user);
        return Response.ok().build();
    }

    private Optional<Project> getProject(String projectKey) {
        // Wraps Jira's lookup, so an unknown key becomes an empty Optional that the settings
        // handlers use to skip saving.
        return Optional.ofNullable(projectManager.getProjectObjByKey(projectKey));
    }

    private Issue getIssue(String issueKey) {
        return issueManager.getIssueObject(issueKey);
    }

    private Issue getIssue(String issueKey, Long issueId) {
        // A non-blank key wins. Otherwise the id is used, and when both are missing the result
        // depends on Jira's handling of a null id.
        return !isBlank(issueKey) ? issueManager.getIssueObject(issueKey) : issueManager.getIssueObject(issueId);
    }
}
