package standin.jira;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.atlassian.jira.web.util.AttachmentException;
import org.ofbiz.core.entity.GenericValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/* Attachments of the Jira stand-in: records in memory, files under the Jira home at
   <home>/data/attachments/<project key>/<issue key>/<attachment id> (AttachmentUtils.getAttachmentFile's layout).
   attach and delete are the user's operations: each records an "Attachment" change group and fires "Issue Updated". */
public class Attachments implements AttachmentManager {
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    private final Map<Long, HostAttachment> attachments = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(10000);
    private final Issues issues;
    private final Users users;
    private final HostApplicationProperties home;
    private final HostEventPublisher eventPublisher;

    public Attachments(Issues issues, Users users, HostApplicationProperties home, HostEventPublisher eventPublisher) {
        this.issues = issues;
        this.users = users;
        this.home = home;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public HostAttachment getAttachment(Long id) {
        // An unknown or null id gives null in this stub, whereas Jira's AttachmentManager throws
        // AttachmentNotFoundException for an id it cannot find.
        return id == null ? null : attachments.get(id);
    }

    /* oldest first */
    @Override
    public List<Attachment> getAttachments(Issue issue) {
        List<Attachment> list = new ArrayList<>();
        for (HostAttachment attachment : attachments.values()) {
            if (attachment.getIssueId().equals(issue.getId())) {
                list.add(attachment);
            }
        }
        list.sort(Comparator.comparing(Attachment::getId));
        return list;
    }

    /* stores the file (moved, or copied when copySourceFile) and the record; fires nothing */
    @Override
    public ChangeItemBean createAttachment(CreateAttachmentParamsBean params) throws AttachmentException {
        HostIssue issue = params.getIssue() == null ? null : issues.getIssueObject(params.getIssue().getId());
        if (issue == null) {
            throw new AttachmentException("Cannot attach a file to an issue that does not exist");
        }
        File source = params.getFile();
        if (source == null || !source.isFile()) {
            throw new AttachmentException("The file to attach does not exist: " + source);
        }
        if (params.getFilename() == null || params.getFilename().trim().isEmpty()) {
            throw new AttachmentException("The attachment has no file name");
        }
        Date created = params.getCreatedTime() == null ? new Date() : params.getCreatedTime();
        String contentType = params.getContentType() == null || params.getContentType().trim().isEmpty() ? DEFAULT_MIME_TYPE : params.getContentType();
        Long id = ids.getAndIncrement();
        File target = file(issue, id);
        try {
            Files.createDirectories(target.getParentFile().toPath());
            if (Boolean.TRUE.equals(params.getCopySourceFile())) {
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new AttachmentException("Cannot store the attachment " + params.getFilename(), e);
        }
        HostAttachment attachment = new HostAttachment(id, issue.getId(), params.getFilename(), contentType, target.length(),
                new Timestamp(created.getTime()), params.getAuthor() == null ? null : params.getAuthor().getKey(), issues, users);
        attachments.put(id, attachment);
        return new ChangeItemBean("jira", "Attachment", null, null, id.toString(), attachment.getFilename());
    }

    @Override
    public <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException {
        HostAttachment stored = getAttachment(attachment.getId());
        if (stored == null) {
            throw new IOException("Attachment " + attachment.getId() + " does not exist");
        }
        try (InputStream in = Files.newInputStream(getFile(stored).toPath())) {
            return consumer.withInputStream(in);
        }
    }

    /* the user's upload: stores the file and fires the "Issue Updated" event with the "Attachment" change group */
    public HostAttachment attach(Issue issue, String fileName, String contentType, InputStream content, ApplicationUser user) throws AttachmentException {
        return upload(issue, fileName, contentType, content, user, true);
    }

    /* a file uploaded with the issue being created: stored without an event of its own (the issue created event follows) */
    public HostAttachment attachToNewIssue(Issue issue, String fileName, String contentType, InputStream content, ApplicationUser user) throws AttachmentException {
        return upload(issue, fileName, contentType, content, user, false);
    }

    private HostAttachment upload(Issue issue, String fileName, String contentType, InputStream content, ApplicationUser user, boolean fireEvent) throws AttachmentException {
        File tmpDirectory = new File(home.getHomePath(), "tmp");
        File upload;
        try {
            Files.createDirectories(tmpDirectory.toPath());
            upload = File.createTempFile("upload", ".tmp", tmpDirectory);
            Files.copy(content, upload.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AttachmentException("Cannot receive the file " + fileName, e);
        }
        try {
            ChangeItemBean change = createAttachment(new CreateAttachmentParamsBean(upload, fileName, contentType, user, issue,
                    false, false, null, new Date(), false));
            if (fireEvent) {
                issueUpdated(issue.getId(), user, Collections.singletonList(change));
            }
            return getAttachment(Long.valueOf(change.getTo()));
        } finally {
            upload.delete();
        }
    }

    public HostAttachment attach(Issue issue, String fileName, String contentType, byte[] content, ApplicationUser user) throws AttachmentException {
        return attach(issue, fileName, contentType, new java.io.ByteArrayInputStream(content), user);
    }

    /* removes the attachment and its file, records the change and fires "Issue Updated" (no permission check) */
    public void delete(Attachment attachment, ApplicationUser user) {
        HostAttachment removed = attachments.remove(attachment.getId());
        if (removed == null) {
            return;
        }
        HostIssue issue = removed.getIssue();
        if (issue != null) {
            getFile(removed).delete();
            issueUpdated(issue.getId(), user, Collections.singletonList(
                    new ChangeItemBean("jira", "Attachment", removed.getId().toString(), removed.getFilename(), null, null)));
        }
    }

    /* the stored file of an attachment */
    public File getFile(Attachment attachment) {
        return file(attachment.getIssue(), attachment.getId());
    }

    /* the "FileAttachment" row: id, issue, mimetype, filename, created, filesize, author (user key) */
    GenericValue getRow(Long id) {
        HostAttachment attachment = getAttachment(id);
        if (attachment == null) {
            return null;
        }
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", attachment.getId());
        fields.put("issue", attachment.getIssueId());
        fields.put("mimetype", attachment.getMimetype());
        fields.put("filename", attachment.getFilename());
        fields.put("created", attachment.getCreated());
        fields.put("filesize", attachment.getFilesize());
        fields.put("author", attachment.getAuthorKey());
        return new GenericValue("FileAttachment", fields);
    }

    /* writes a row's changed file name back */
    void storeRow(GenericValue row) {
        Long id = row.getLong("id");
        String filename = (String) row.get("filename");
        if (id == null || filename == null || filename.trim().isEmpty()) {
            throw new com.atlassian.jira.exception.DataAccessException("A FileAttachment row needs an id and a file name");
        }
        if (attachments.computeIfPresent(id, (key, attachment) -> attachment.withFilename(filename)) == null) {
            throw new com.atlassian.jira.exception.DataAccessException("No attachment " + id);
        }
    }

    private void issueUpdated(Long issueId, ApplicationUser user, List<ChangeItemBean> changes) {
        HostIssue issue = issues.getIssueObject(issueId);
        Issue updated = issues.updateIssue(user == null ? null : user.getDirectoryUser(), issue, EventDispatchOption.DO_NOT_DISPATCH, false);
        GenericValue changeGroup = ChangeLogUtils.createChangeGroup(user, issue.getGenericValue(), issue.getGenericValue(), changes, false);
        Map<String, Object> params = new HashMap<>();
        params.put("eventsource", "action");
        eventPublisher.publish(new IssueEvent(updated, user, null, changeGroup, params, EventType.ISSUE_UPDATED_ID, true));
    }

    private File file(Issue issue, Long attachmentId) {
        File projects = new File(new File(new File(home.getHomePath()), "data"), "attachments");
        return new File(new File(new File(projects, issue.getProjectObject().getKey()), issue.getKey()), String.valueOf(attachmentId));
    }
}
