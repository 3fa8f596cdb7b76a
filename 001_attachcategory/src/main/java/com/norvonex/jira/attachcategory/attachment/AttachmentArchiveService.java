/*
 * Builds a zip file from issue attachments, letting the caller choose the entry name for each
 * attachment.
 */
package com.norvonex.jira.attachcategory.attachment;

import com.atlassian.jira.issue.attachment.Attachment;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.function.Function;

public interface AttachmentArchiveService {
    File createZipArchive(String zipFileName, Collection<Attachment> attachments, Function<Attachment, String> filenameFn) throws IOException;
}
