/*
 * Exposes the attachment comment features over REST under the comment path. Each handler finds the
 * issue from an attachment id or an issue key, takes the logged-in user from the authentication
 * context, and passes the work to the comment service or the permission manager. When the service
 * returns a ServiceResult, an error becomes a bare 400 and a success becomes the JSON text made by
 * the serializer. The delete handlers get only a boolean from the service and map it the same way,
 * with no body.
 */
package com.norvonex.jira.attachcategory.rest;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.norvonex.jira.attachcategory.ServiceResult;
import com.norvonex.jira.attachcategory.comment.SmartCommentService;
import com.norvonex.jira.attachcategory.comment.entity.DecoratedSmartComments;
import com.norvonex.jira.attachcategory.comment.entity.SmartComment;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

/**
 * Smart Comments Data Provider for Client requests.
 *
 */
@AnonymousAllowed
@Path("/comment")
public class SmartCommentsResource {

    /**
     * Collaborators are set once by the constructor, and the resource keeps no other state between
     * requests.
     */
    private JsonSerializer jsonSerializer;
    private JiraAuthenticationContext authenticationContext;
    private AttachmentManager attachmentManager;
    private SmartPermissionManager smartPermissionManager;
    private IssueManager issueManager;
    private SmartCommentService smartCommentService;

    /**
     * Spring constructor injection; JiraImport and ComponentImport mark the services taken from
     * the host application rather than defined in this plugin.
     */
    @Autowired
    public SmartCommentsResource(JsonSerializer jsonSerializer,
                                 @JiraImport JiraAuthenticationContext authenticationContext,
                                 @ComponentImport AttachmentManager attachmentManager,
                                 SmartPermissionManager smartPermissionManager,
                                 @ComponentImport IssueManager issueManager,
                                 SmartCommentService smartCommentService) {
        this.jsonSerializer = jsonSerializer;
        this.authenticationContext = authenticationContext;
        this.attachmentManager = attachmentManager;
        this.smartPermissionManager = smartPermissionManager;
        this.issueManager = issueManager;
        this.smartCommentService = smartCommentService;
    }

    /**
     * Returns the comments for one attachment, decorated for the current user. The attachment must
     * exist, because its issue is read before the service is called.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getComments(@QueryParam("attachId") Long currentAttachId) {
        Issue issue = attachmentManager.getAttachment(currentAttachId).getIssue();
        ApplicationUser user = authenticationContext.getLoggedInUser();
        // The class admits anonymous callers, so user is null when nobody is logged in, and it is
        // passed on as is.
        ServiceResult<DecoratedSmartComments> serviceResult = smartCommentService.createDecoratedComments(user, issue, currentAttachId);
        return serviceResult.hasError()
                ? Response.status(BAD_REQUEST).build() :
                Response.ok(jsonSerializer.serialize(serviceResult.get())).build();
    }

    /**
     * Edits a comment by id using form fields. No issue or user is looked up here, so only the id
     * and the new text reach the service.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateComment(@FormParam("commentId") final int commentId,
                                  @FormParam("content") final String content) {
        ServiceResult<SmartComment> serviceResult = smartCommentService.updateComment(commentId, content);
        return serviceResult.hasError()
                ? Response.status(BAD_REQUEST).build() :
                Response.ok(jsonSerializer.serialize(serviceResult.get())).build();
    }

    /**
     * Removal reports only success or failure, so neither outcome carries a response body.
     */
    @DELETE
    public Response removeComment(@FormParam("commentId") final int commentId) {
        return smartCommentService.removeComment(commentId)
                ? Response.ok().build()
                : Response.status(BAD_REQUEST).build();
    }

    /**
     * Adds a reply to thread threadId on the attachment's issue, with the logged-in user as
     * author, and returns the serialized new comment.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("reply")
    public Response addReply(@FormParam("threadId") final int threadId,
                             @FormParam("attachId") final Long attachId,
                             @FormParam("content") final String content) {

        Issue issue = attachmentManager.getAttachment(attachId).getIssueObject();
        ApplicationUser author = authenticationContext.getLoggedInUser();
        ServiceResult<SmartComment> serviceResult = smartCommentService.addComment(threadId, issue, attachId, content, author);
        return serviceResult.hasError()
                ? Response.status(BAD_REQUEST).build() :
                Response.ok(jsonSerializer.serialize(serviceResult.get())).build();
    }


    /**
     * Starts a new thread on an attachment. The service gets the issue id rather than the issue,
     * and it returns the decorated comment set rather than only the new comment.
     */
    @POST
    @Path("thread")
    @Produces(MediaType.APPLICATION_JSON)
    public Response newThread(@FormParam("attachId") final Long attachId,
                              @FormParam("content") final String content) {

        Issue issue = attachmentManager.getAttachment(attachId).getIssue();
        ApplicationUser author = authenticationContext.getLoggedInUser();
        ServiceResult<DecoratedSmartComments> serviceResult = smartCommentService.createThread(issue.getId(), attachId, content, author);
        return serviceResult.hasError()
                ? Response.status(BAD_REQUEST).build()
                : Response.ok(jsonSerializer.serialize(serviceResult.get())).build();
    }

    /**
     * Deletes a whole thread. attachId is used only to find the issue that is passed to the
     * service with the thread id.
     */
    @DELETE
    @Path("thread")
    public Response deleteThread(@FormParam("threadId") int threadId,
                                 @FormParam("attachId") Long attachId) {
        Issue issue = attachmentManager.getAttachment(attachId).getIssue();
        return smartCommentService.deleteThread(issue, threadId)
                ? Response.ok().build()
                : Response.status(BAD_REQUEST).build();
    }

    /**
     * Answers with the plain text true or false. The check uses the issue alone, and no user is
     * passed from here.
     */
    @GET
    @Path("canAdd")
    @Produces(MediaType.TEXT_PLAIN)
    public Response canAddComments(@QueryParam("issueKey") String issueKey) {
        Issue issue = issueManager.getIssueObject(issueKey);
        return Response.ok(Boolean.toString(smartPermissionManager.canAddComments(issue))).build();
    }

    /**
     * Also answers with plain text. The permission check uses the issue, the category id and the
     * logged-in user.
     */
    @GET
    @Path("canView")
    @Produces(MediaType.TEXT_PLAIN)
    public Response canViewComments(@QueryParam("issueKey") String issueKey,
                                    @QueryParam("userKey") String userKey,
                                    @QueryParam("categoryId") Integer categoryId) {
        Issue issue = issueManager.getIssueObject(issueKey);
        ApplicationUser user = authenticationContext.getLoggedInUser();
        return Response.ok(Boolean.toString(smartPermissionManager.isUserPermitted(issue, categoryId, user))).build();
    }

}
