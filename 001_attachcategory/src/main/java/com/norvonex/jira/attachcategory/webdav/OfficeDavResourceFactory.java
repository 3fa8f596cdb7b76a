/*
 * Creates WebDAV resources for document attachments from request paths of the form
 * /attachmentId/issueKey/segment/categoryId, looking up the issue and handing the shared services
 * to each resource. Every resource is checked for edit permission before it is returned, so a
 * resource the current user may not edit is never handed out.
 */
package com.norvonex.jira.attachcategory.webdav;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.norvonex.jira.attachcategory.attachment.SmartAttachmentService;
import com.norvonex.jira.attachcategory.document.SmartDocumentService;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceFactory;
import org.apache.jackrabbit.webdav.DavResourceLocator;
import org.apache.jackrabbit.webdav.DavServletRequest;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.DavSession;

public class OfficeDavResourceFactory implements DavResourceFactory {
    private IssueManager issueManager;
    private JiraAuthenticationContext authenticationContext;

    private SmartAttachmentService smartAttachmentService;
    private SmartPermissionManager smartPermissionManager;
    private SmartDocumentService smartDocumentService;

    public OfficeDavResourceFactory(
            IssueManager issueManager,
            JiraAuthenticationContext authenticationContext,
            SmartAttachmentService smartAttachmentService,
            SmartPermissionManager smartPermissionManager,
            SmartDocumentService smartDocumentService) {
        this.issueManager = issueManager;
        this.authenticationContext = authenticationContext;
        this.smartAttachmentService = smartAttachmentService;
        this.smartPermissionManager = smartPermissionManager;
        this.smartDocumentService = smartDocumentService;
    }

    public DavResource createResource(DavResourceLocator davResourceLocator, DavServletRequest davServletRequest,
            DavServletResponse davServletResponse) throws DavException {
        // The session is read from the HTTP session attribute named after the OfficeDavSession
        // class and must be an OfficeDavSession for the cast below to succeed.
        DavSession davSession = (DavSession) davServletRequest.getSession().getAttribute(OfficeDavSession.class.getName());
        return createResource(davResourceLocator, davSession);
    }

    public DavResource createResource(DavResourceLocator davResourceLocator, DavSession davSession) throws DavException {
        OfficeDavSession officeDavSession = (OfficeDavSession) davSession;
        String[] resourcePathTokens = StringUtils.split(davResourceLocator.getResourcePath(), '/');
        // E.g. "/42/ABC-7/cat/3" gives attachment 42, issue key ABC-7 and category 3, and the
        // third token is not read; non-numeric id tokens throw NumberFormatException.
        Long attachmentId = Long.valueOf(resourcePathTokens[0]);
        Integer catId = Integer.valueOf(resourcePathTokens[3]);
        Issue issue = issueManager.getIssueObject(resourcePathTokens[1]);
        // Each call builds a new resource, so its cached properties last only as long as that
        // resource.
        OfficeDavResource resource = new OfficeDavResource(issue, attachmentId, catId, this, davResourceLocator,
                officeDavSession, authenticationContext, smartAttachmentService, smartPermissionManager, smartDocumentService);
        // A user without edit permission gets a 403 DavException here rather than a resource.
        resource.checkEditPermission();
        return resource;
    }
}
