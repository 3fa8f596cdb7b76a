package com.atlassian.jira.bc.issue.attachment;

import com.atlassian.jira.bc.JiraServiceContext;

/* Stand-in for Jira's AttachmentService (stubs/): deletes an attachment if the context's user may; errors go to the
   context's error collection. */
public interface AttachmentService {
    void delete(JiraServiceContext context, Long attachmentId);
}
