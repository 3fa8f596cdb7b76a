/*
 * A WebDAV resource for one document attachment, built without a locator and with a fresh session,
 * whose path is rebuilt from the document's first attachment, the issue key and the category id.
 */
package com.norvonex.jira.attachcategory.webdav;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.norvonex.jira.attachcategory.attachment.SmartAttachmentService;
import com.norvonex.jira.attachcategory.document.SmartDocumentService;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;

public class AttachmentDavResource extends OfficeDavResource {
    public AttachmentDavResource(Issue issue, Long attachmentId, Integer catId, OfficeDavResourceFactory officeDavResourceFactory, JiraAuthenticationContext authenticationContext, SmartAttachmentService smartAttachmentService, SmartPermissionManager smartPermissionManager, SmartDocumentService smartDocumentService) {
        super(issue, attachmentId, catId, officeDavResourceFactory, null, new OfficeDavSession(), authenticationContext, smartAttachmentService, smartPermissionManager, smartDocumentService);
    }

    @Override
    public String getResourcePath() {
        // E.g. parent 42, issue ABC-7 and category 3 give "/42/ABC-7/cat/3", the layout the
        // factory splits back into ids.
        return "/" + parentAttachmentId + "/" + issue.getKey() + "/cat/" + catId;
    }
}
