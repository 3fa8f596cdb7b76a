/*
 * Writes each attachment's stored content into a new temporary zip file, one entry per attachment,
 * in the order the collection is iterated. Entry names come from the caller's function. On an I/O
 * failure the stream is shut down and the partial file deleted; on success the caller owns the
 * returned file.
 */
package com.norvonex.jira.attachcategory.attachment;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.function.Function;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentArchiveServiceImpl implements AttachmentArchiveService {

    private final AttachmentManager attachmentManager;

    @Autowired
    public AttachmentArchiveServiceImpl(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    @Override
    public File createZipArchive(String zipFileName,
                                 Collection<Attachment> attachments,
                                 Function<Attachment, String> filenameFn) throws IOException {
        // zipFileName becomes the temp-file prefix, which File.createTempFile requires to be at
        // least three characters long.
        File zipFile = File.createTempFile(zipFileName, ".zip");
        ZipArchiveOutputStream out = new ZipArchiveOutputStream(new FileOutputStream(zipFile));

        try {
            for (Attachment attachment : attachments) {
                writeAttachmentToZipArchiveOS(out, attachment, filenameFn);
            }

            // Closing inside the try writes the zip central directory, so a failure at that point
            // also takes the cleanup path below.
            out.close();
        } catch (IOException e) {
            IOUtil.shutdownStream(out);
            zipFile.delete();
            throw e;
        }
        return zipFile;
    }

    private void writeAttachmentToZipArchiveOS(ZipArchiveOutputStream outputStream, Attachment attachment, Function<Attachment, String> filenameFn) throws IOException {
        String filename = filenameFn.apply(attachment);
        ZipArchiveEntry zipEntry = new ZipArchiveEntry(filename);
        outputStream.putArchiveEntry(zipEntry);
        // The content is copied straight into the entry that is currently open. closeArchiveEntry
        // must come before the next putArchiveEntry.
        attachmentManager.streamAttachmentContent(attachment, is -> {
            IOUtil.copy(is, outputStream);
            return null;
        });
        outputStream.closeArchiveEntry();
    }
}
