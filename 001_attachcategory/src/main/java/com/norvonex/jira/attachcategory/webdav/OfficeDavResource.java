/*
 * Exposes a single attachment of a document to WebDAV clients as a non-collection resource. The
 * constructor maps any attachment id of a document to two attachments: the document's latest
 * attachment, which backs reads, properties and permission checks, and its first attachment, whose
 * id forms the resource path. Reads stream the stored file, and an upload creates a new revision
 * attachment instead of overwriting. Property changes, removal, move and copy are refused with
 * 403. Locks are limited to exclusive write locks held by the session's lock manager.
 */
package com.norvonex.jira.attachcategory.webdav;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.google.common.collect.Lists;
import com.norvonex.jira.attachcategory.attachment.SmartAttachmentService;
import com.norvonex.jira.attachcategory.document.SmartDocumentService;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.server.io.IOUtil;
import org.apache.jackrabbit.util.Text;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceFactory;
import org.apache.jackrabbit.webdav.DavResourceIterator;
import org.apache.jackrabbit.webdav.DavResourceIteratorImpl;
import org.apache.jackrabbit.webdav.DavResourceLocator;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.DavSession;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.io.InputContext;
import org.apache.jackrabbit.webdav.io.OutputContext;
import org.apache.jackrabbit.webdav.lock.ActiveLock;
import org.apache.jackrabbit.webdav.lock.LockEntry;
import org.apache.jackrabbit.webdav.lock.LockInfo;
import org.apache.jackrabbit.webdav.lock.LockManager;
import org.apache.jackrabbit.webdav.lock.Scope;
import org.apache.jackrabbit.webdav.lock.SupportedLock;
import org.apache.jackrabbit.webdav.lock.Type;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.apache.jackrabbit.webdav.property.HrefProperty;
import org.apache.jackrabbit.webdav.property.ResourceType;
import org.apache.jackrabbit.webdav.version.DeltaVConstants;
import org.apache.jackrabbit.webdav.version.SupportedMethodSetProperty;

public class OfficeDavResource implements DavResource {
    private OfficeDavResourceFactory officeDavResourceFactory;
    private DavResourceLocator davResourceLocator;
    private LockManager lockManager;
    private OfficeDavSession davSession;
    /**
     * Built lazily by getProperties and then reused for the life of this instance.
     */
    private DavPropertySet propertySet;
    private JiraAuthenticationContext authenticationContext;

    private SmartAttachmentService smartAttachmentService;
    private SmartPermissionManager smartPermissionManager;
    private SmartDocumentService smartDocumentService;

    /**
     * The latest attachment of the document, not necessarily the one whose id was requested;
     * exists reports false when it is null.
     */
    private Attachment attachment;
    protected Integer catId;
    protected Issue issue;
    /**
     * Id of the document's first attachment, used as the first path segment in place of the
     * requested id.
     */
    protected Long parentAttachmentId;

    public OfficeDavResource(Issue issue, Long attachmentId, Integer catId, OfficeDavResourceFactory officeDavResourceFactory,
                             DavResourceLocator davResourceLocator, OfficeDavSession davSession, JiraAuthenticationContext authenticationContext, SmartAttachmentService smartAttachmentService,
                             SmartPermissionManager smartPermissionManager, SmartDocumentService smartDocumentService) {
        this.officeDavResourceFactory = officeDavResourceFactory;
        this.davResourceLocator = davResourceLocator;
        this.davSession = davSession;
        // The lock manager comes from the session, so locks are shared by resources created with
        // the same session; addLockManager can replace it later.
        this.lockManager = davSession.getLockManager();
        this.authenticationContext = authenticationContext;

        this.smartDocumentService = smartDocumentService;
        this.smartAttachmentService = smartAttachmentService;
        this.smartPermissionManager = smartPermissionManager;
        this.catId = catId;
        this.issue = issue;
        // Both lookups go through the document service, so a request for any revision id resolves
        // to the newest revision's content.
        this.attachment = smartDocumentService.getLastAttachmentFromDocumentByAttachmentId(attachmentId);
        this.parentAttachmentId = smartDocumentService.findDocumentByAttachmentIdAndGetFirstAttachmentId(attachmentId);
    }

    public boolean exists() {
        // The null check runs first, so hasPermission, which reads the attachment's issue, is only
        // reached when an attachment was found.
        return attachment != null && hasPermission();
    }

    public boolean isCollection() {
        return false;
    }

    public long getModificationTime() {
        // The creation time of the latest revision doubles as both the last-modified time and the
        // creation date in the properties below.
        return attachment.getCreated().getTime();
    }

    public String getDisplayName() {
        return attachment.getFilename();
    }

    public DavResource getCollection() {
        try {
            DavResourceLocator locator = getLocator();
            // Prefix and parent path are escaped before the locator factory builds the parent
            // locator, and a failure to create the parent resource surfaces as an unchecked
            // exception.
            DavResourceLocator parentLocator = locator.getFactory().createResourceLocator(Text.escape(locator.getPrefix()),
                    Text.escape(getParentResourcePath()));
            return getFactory().createResource(parentLocator, getSession());
        } catch (DavException e) {
            throw new RuntimeException(e);
        }
    }

    public String getComplianceClass() {
        // Class 1 and 2 compliance advertises basic WebDAV plus locking, matching the lock methods
        // below.
        return "1, 2";
    }

    public String getSupportedMethods() {
        return "OPTIONS, GET, HEAD, POST, TRACE, PROPFIND, PROPPATCH, MKCOL, COPY, PUT, DELETE, MOVE, LOCK, UNLOCK";
    }

    public DavResourceLocator getLocator() {
        return davResourceLocator;
    }

    public String getResourcePath() {
        // The base resource reports its parent path, which is just the first-attachment segment;
        // subclasses override this.
        return getParentResourcePath();
    }

    public String getHref() {
        return getLocator().getHref(isCollection());
    }

    public DavPropertyName[] getPropertyNames() {
        return getProperties().getPropertyNames();
    }

    public DavProperty getProperty(DavPropertyName davPropertyName) {
        return getProperties().get(davPropertyName);
    }

    public DavPropertySet getProperties() {
        // Properties are computed once and cached, so later changes to the attachment are not
        // reflected in this instance.
        if (propertySet == null) {
            propertySet = new DavPropertySet();

            // set DisplayName
            propertySet.add(new DefaultDavProperty(DavPropertyName.DISPLAYNAME, getDisplayName()));
            // set resource type
            propertySet.add(new ResourceType(ResourceType.DEFAULT_RESOURCE));

            propertySet.add(new DefaultDavProperty(DavPropertyName.ISCOLLECTION, "0"));
            propertySet.add(new DefaultDavProperty(DavPropertyName.GETLASTMODIFIED,
                    IOUtil.getLastModified(getModificationTime())));
            propertySet.add(new DefaultDavProperty(DavPropertyName.CREATIONDATE,
                    DavConstants.creationDateFormat.format(new Date(getModificationTime()))));
            // The method list is split on a comma followed by whitespace into separate method
            // names.
            propertySet.add(new SupportedMethodSetProperty(getSupportedMethods().split(",\\s")));
            propertySet.add(new HrefProperty(DeltaVConstants.WORKSPACE, getLocator().getWorkspacePath(), true));
            propertySet.add(new DefaultDavProperty(DavPropertyName.GETCONTENTLENGTH, getContentLength()));
            propertySet.add(new DefaultDavProperty(DavPropertyName.GETCONTENTTYPE, getContentType()));
        }
        return propertySet;
    }

    public void setProperty(DavProperty davProperty) throws DavException {
        // All properties are read-only, and any set or remove attempt is rejected with 403.
        throw new DavException(DavServletResponse.SC_FORBIDDEN);
    }

    public void removeProperty(DavPropertyName davPropertyName) throws DavException {
        throw new DavException(DavServletResponse.SC_FORBIDDEN);
    }

    public MultiStatusResponse alterProperties(List changeList) throws DavException {
        MultiStatusResponse response = new MultiStatusResponse(getHref(), null);
        // Every requested change, whether a property to set or a name to remove, is reported back
        // as 403 in one multistatus response, and nothing is applied.
        for (Object o : changeList) {
            int statusCode = DavServletResponse.SC_FORBIDDEN;
            if (o instanceof DavProperty) {
                response.add(((DavProperty) o).getName(), statusCode);
            } else {
                // Entries that are not a DavProperty are cast to property names.
                response.add((DavPropertyName) o, statusCode);
            }
        }
        return response;
    }

    public boolean isLockable(Type type, Scope scope) {
        SupportedLock supportedLock = getSupportedLock();
        // getSupportedLock always returns a fresh set with a single exclusive write entry, so only
        // that type and scope combination is lockable.
        return supportedLock != null && supportedLock.isSupportedLock(type, scope);
    }

    public boolean hasLock(Type type, Scope scope) {
        return getLock(type, scope) != null;
    }

    public ActiveLock getLock(Type type, Scope scope) {
        return lockManager.getLock(type, scope, this);
    }

    public ActiveLock[] getLocks() {
        SupportedLock supportedLock = getSupportedLock();
        if (supportedLock != null) {
            List<ActiveLock> activeLocks = new ArrayList<ActiveLock>();
            // With one supported entry, the resulting array holds at most one lock.
            for (Object anEntry : supportedLock.getValue()) {
                LockEntry lockEntry = (LockEntry) anEntry;
                ActiveLock activeLock = getLock(lockEntry.getType(), lockEntry.getScope());
                if (activeLock != null) {
                    activeLocks.add(activeLock);
                }
            }
            return activeLocks.toArray(new ActiveLock[activeLocks.size()]);
        } else {
            return new ActiveLock[0];
        }
    }

    public ActiveLock lock(LockInfo lockInfo) throws DavException {
        return lockManager.createLock(lockInfo, this);
    }

    public ActiveLock refreshLock(LockInfo lockInfo, String lockToken) throws DavException {
        return lockManager.refreshLock(lockInfo, lockToken, this);
    }

    public void unlock(String lockToken) throws DavException {
        lockManager.releaseLock(lockToken, this);
    }

    public void addLockManager(LockManager lockManager) {
        this.lockManager = lockManager;
    }

    public DavResourceFactory getFactory() {
        return officeDavResourceFactory;
    }

    public DavSession getSession() {
        return davSession;
    }

    public final DavResourceIterator getMembers() {
        // Not a collection, so there are never members to list.
        return new DavResourceIteratorImpl(Collections.EMPTY_LIST);
    }

    public void addMember(DavResource davResource, InputContext inputContext) throws DavException {
        // Permission is checked before the try block, so a denial keeps its 403 status instead of
        // being turned into a 500.
        this.checkEditPermission();
        try {
            ApplicationUser currentUser = authenticationContext.getUser();
            // Uploaded content does not replace the file: it becomes a new child attachment of the
            // latest revision, created as the current user and named by the document service with
            // a revision-number postfix.
            String newAttachmentName = smartDocumentService.makeAttachNameWithPostfixRevNumber(attachment);
            smartAttachmentService.createChildAttachment(inputContext.getInputStream(), attachment, newAttachmentName, currentUser);
        } catch (Exception e) {
            // Any failure while naming or storing the new revision is reported as 500 with the
            // cause attached.
            throw new DavException(DavServletResponse.SC_INTERNAL_SERVER_ERROR, e);
        }
    }

    public void spool(OutputContext outputContext) throws IOException {
        if (outputContext.hasStream()) {
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                outputStream = outputContext.getOutputStream();
                // Length, type and time are set on the context before copying; they come from the
                // stored metadata of the latest revision, not from the bytes written.
                File attachmentFile = AttachmentUtils.getAttachmentFile(attachment);
                inputStream = new FileInputStream(attachmentFile);
                outputContext.setContentLength(getContentLength());
                outputContext.setContentType(getContentType());
                outputContext.setModificationTime(getModificationTime());
                IOUtils.copy(inputStream, outputStream);
            } finally {
                // Both streams are closed quietly even when the copy fails.
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            }
        } else {
            // Without a stream, e.g. for HEAD, only metadata is sent and the length is reported as
            // zero.
            outputContext.setContentLength(0);
            outputContext.setModificationTime(getModificationTime());
        }
    }

    public void removeMember(DavResource davResource) throws DavException {
        // Removing, moving and copying are all refused with 403, so the resource can only be read,
        // locked and given new revisions.
        throw new DavException(DavServletResponse.SC_FORBIDDEN,
                "Not allowed to remove members from " + getHref());
    }

    public void move(DavResource davResource) throws DavException {
        throw new DavException(DavServletResponse.SC_FORBIDDEN, "Not allowed to move " + getHref());
    }

    public void copy(DavResource davResource, boolean shallow) throws DavException {
        throw new DavException(DavServletResponse.SC_FORBIDDEN, "Not allowed to copy " + getHref());
    }

    public void checkEditPermission() throws DavException {
        if (!hasPermission()) {
            throw new DavException(DavServletResponse.SC_FORBIDDEN, "You are not permitted to edit attachment " + getDisplayName());
        }
    }

    private boolean hasPermission() {
        // Both checks must pass: the user may edit attachments on the issue, and the permission
        // manager's filter keeps this attachment in the permitted list returned as the result's
        // key.
        return smartPermissionManager.canEditAttachments(attachment.getIssue(), authenticationContext.getUser())
                && !((List) smartPermissionManager.getPermittedAttachments(Lists.newArrayList(attachment), attachment.getIssue(), authenticationContext.getUser()).getKey()).isEmpty();
    }

    private String getParentResourcePath() {
        // Trace: "/99/ABC-7/cat/3" splits into four tokens, the first is replaced by the parent
        // id, e.g. 42, and all but the last three tokens are joined, giving "/42".
        String[] resourcePathTokens = StringUtils.split(getLocator().getResourcePath(), '/');
        resourcePathTokens[0] = Long.toString(parentAttachmentId);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < resourcePathTokens.length - 3; i++) {
            builder.append('/').append(resourcePathTokens[i]);
        }
        return builder.toString();
    }

    private SupportedLock getSupportedLock() {
        // A new object per call, holding exactly one entry, exclusive write.
        SupportedLock supportedLock = new SupportedLock();
        supportedLock.addEntry(Type.WRITE, Scope.EXCLUSIVE);
        return supportedLock;
    }

    private long getContentLength() {
        return attachment.getFilesize();
    }

    private String getContentType() {
        return attachment.getMimetype();
    }
}
