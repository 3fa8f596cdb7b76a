package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.atlassian.jira.web.util.AttachmentException;

import java.io.IOException;
import java.util.List;

/* Stand-in for Jira's AttachmentManager (stubs/). */
public interface AttachmentManager {
    Attachment getAttachment(Long id);

    List<Attachment> getAttachments(Issue issue);

    ChangeItemBean createAttachment(CreateAttachmentParamsBean params) throws AttachmentException;

    <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException;
}
