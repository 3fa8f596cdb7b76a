/*
 * Renders the HTML bodies of comment notification emails and works out which users a comment
 * mentions. Each render call first rewrites the rendered content of the comment, and of every
 * thread comment for a thread, through a new MailAttachManagerImpl. It then builds a Velocity
 * context from the comment, its attachment and that attachment's category, renders a template from
 * the comment directory, and inlines CSS. The caller gets the HTML together with that same
 * attachment manager. Mentioned users are resolved by name and then narrowed by
 * MailCommentPermissionHelper.
 */
package com.norvonex.jira.attachcategory.mail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.mail.BotoCssInliner;
import com.atlassian.jira.mail.JiraMailQueueUtils;
import com.atlassian.jira.mail.TemplateContext;
import com.atlassian.jira.mail.TemplateContextFactory;
import com.atlassian.jira.mention.MentionFinder;
import com.atlassian.jira.mention.MentionFinderImpl;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.velocity.VelocityManager;
import com.norvonex.jira.attachcategory.attachment.IssueAttachmentService;
import com.norvonex.jira.attachcategory.comment.SmartCommentService;
import com.norvonex.jira.attachcategory.comment.entity.SmartComment;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.scheme.dto.entity.ProjectScheme;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MailCommentRenderHelper {

    /**
     * These icon paths are passed to the attachment manager before any content is processed, and
     * they are also put into the Velocity context under keys equal to the constant names.
     */
    private final String ATLASSIAN_LOGO_ICON = "/images/mail/footer-desktop-logo.png";
    private final String COMMENT_ICON = "/images/icons/comment_16.gif";
    private final String BLANK_ICON = "/images/icons/blank.gif";
    private final String TEMPLATE_DIRECTORY = "vm/email/comment/";

    private SmartCommentService smartCommentService;
    private SchemeCategoryManager schemeCategoryManager;
    private IssueAttachmentService issueAttachmentService;
    private AttachmentManager attachmentManager;
    private VelocityManager velocityManager;
    private final TemplateContextFactory templateContextFactory;
    private JiraAuthenticationContext authenticationContext;
    private MailCommentPermissionHelper mailCommentPermissionHelper;
    private UserManager userManager;


    @Autowired
    public MailCommentRenderHelper(SmartCommentService smartCommentService,
                                   IssueAttachmentService issueAttachmentService,
                                   SchemeCategoryManager schemeCategoryManager,
                                   @ComponentImport AttachmentManager attachmentManager,
                                   @ComponentImport VelocityManager velocityManager,
                                   @ComponentImport TemplateContextFactory templateContextFactory,
                                   @ComponentImport JiraAuthenticationContext authenticationContext,
                                   MailCommentPermissionHelper mailCommentPermissionHelper,
                                   @ComponentImport UserManager userManager
    ) {
        this.smartCommentService = smartCommentService;
        this.issueAttachmentService = issueAttachmentService;
        this.schemeCategoryManager = schemeCategoryManager;
        this.attachmentManager = attachmentManager;
        this.velocityManager = velocityManager;
        this.templateContextFactory = templateContextFactory;
        this.authenticationContext = authenticationContext;
        this.mailCommentPermissionHelper = mailCommentPermissionHelper;
        this.userManager = userManager;
    }

    /**
     * Renders comment-added.vm, putting every comment returned for the comment's thread id into
     * the context as "thread". The comment's rendered content is saved first and restored after
     * rendering, because the inlining step overwrites it. The thread comments keep their rewritten
     * content.
     */
    public Pair<String, MailAttachManagerImpl> getRenderedThreadAndMailAttachManager(SmartComment comment, IssueEvent issueEvent) {
        String renderedContentWithoutPictures = comment.getRenderedContent();
        Issue issue = issueEvent.getIssue();
        // This user is used for the avatar, for the project scheme lookup and as the template's
        // author.
        ApplicationUser author = userManager.getUserByName(comment.getAuthor().getUsername());
        List<SmartComment> thread = smartCommentService.getCommentsByThread(comment.getThreadId());
        MailAttachManagerImpl mailAttachmentsManager = inlineCommentPicturesAndGetMailAttachManagerImpl(comment, thread, issue, author);

        Map<String, Object> contextParams = createVelocityContext(comment, thread, author, issueEvent, mailAttachmentsManager);
        String body = velocityManager.getEncodedBody(TEMPLATE_DIRECTORY, "comment-added.vm", "UTF-8", contextParams);
        // This must come after rendering, because the template has already read the rewritten
        // content. Restoring it leaves the comment as it was for later use.
        comment.setRenderedContent(renderedContentWithoutPictures);
        return Pair.of(applyCssStyles(body), mailAttachmentsManager);
    }

    /**
     * Renders a single comment with user-mentioned.vm. An empty thread is passed, so only the
     * comment itself is inlined and no "thread" key is added.
     */
    public Pair<String, MailAttachManagerImpl> getRenderedCommentAndMailAttachManager(SmartComment comment, IssueEvent issueEvent) {
        String renderedContentWithoutPictures = comment.getRenderedContent();
        Issue issue = issueEvent.getIssue();
        ApplicationUser author = userManager.getUserByName(comment.getAuthor().getUsername());
        MailAttachManagerImpl mailAttachmentsManager = inlineCommentPicturesAndGetMailAttachManagerImpl(comment, Collections.EMPTY_LIST, issue, author);

        Map<String, Object> contextParams = createVelocityContext(comment, author, mailAttachmentsManager, issueEvent);
        String body = velocityManager.getEncodedBody(TEMPLATE_DIRECTORY, "user-mentioned.vm", "UTF-8", contextParams);
        comment.setRenderedContent(renderedContentWithoutPictures);
        return Pair.of(applyCssStyles(body), mailAttachmentsManager);
    }

    /**
     * Reads mentions from the raw content, not the rendered HTML. Usernames that UserManager
     * cannot resolve are skipped. Recipients are gathered in a set before the permission helper
     * filters them into the returned list.
     */
    public List<NotificationRecipient> getMentionedRecipients(SmartComment smartComment) {
        MentionFinder mentionFinder = new MentionFinderImpl();
        Set<NotificationRecipient> mentionedUsers = new HashSet<>();
        for (String userName : mentionFinder.getMentionedUsernames(smartComment.getContent())) {
            ApplicationUser user = userManager.getUserByName(userName);
            if (user != null) {
                mentionedUsers.add(new NotificationRecipient(user));
            }
        }
        return mailCommentPermissionHelper.filterPermittedRecipients(smartComment, mentionedUsers);
    }

    /**
     * Each rendering gets a new manager. The values returned by getImageUrl are unused here, so
     * only the calls' effect on the manager matters.
     */
    private MailAttachManagerImpl getMailAttachManagerImpl() {
        MailAttachManagerImpl mailAttachmentsManager = new MailAttachManagerImpl();
        mailAttachmentsManager.getImageUrl(ATLASSIAN_LOGO_ICON);
        mailAttachmentsManager.getImageUrl(COMMENT_ICON);
        mailAttachmentsManager.getImageUrl(BLANK_ICON);
        return mailAttachmentsManager;
    }

    /**
     * Passes the author avatar to the manager, then the issue type icon when the issue has a type.
     * It then stores inlineImages output back on the comment and on each thread comment, and
     * passes each thread author's avatar to the manager as well.
     */
    private MailAttachManagerImpl inlineCommentPicturesAndGetMailAttachManagerImpl(SmartComment comment, List<SmartComment> thread, Issue issue, ApplicationUser author) {
        MailAttachManagerImpl mailAttachmentsManager = getMailAttachManagerImpl();
        mailAttachmentsManager.getAvatarUrl(author);

        if (issue.getIssueTypeObject() != null) {
            mailAttachmentsManager.getAvatarByPath(issue.getIssueTypeObject().getIconUrl());
        }

        comment.setRenderedContent(mailAttachmentsManager.inlineImages(comment.getRenderedContent()));
        for (SmartComment smartComment : thread) {
            mailAttachmentsManager.getAvatarUrl(smartComment.getAuthor());
            String bodyWithImageCIDs = mailAttachmentsManager.inlineImages(smartComment.getRenderedContent());
            smartComment.setRenderedContent(bodyWithImageCIDs);
        }
        return mailAttachmentsManager;
    }

    private Map<String, Object> createVelocityContext(SmartComment comment,
                                                     List<SmartComment> thread,
                                                     ApplicationUser author,
                                                     IssueEvent issueEvent,
                                                     MailAttachManagerImpl mailAttachManager) {
        // If no category was found, the base map is empty and the result holds only "thread".
        Map<String, Object> contextParams = createVelocityContext(comment, author, mailAttachManager, issueEvent);
        contextParams.put("thread", thread);
        return contextParams;
    }

    /**
     * Fills the context only when a category can be chosen for the comment's attachment; otherwise
     * it returns an empty map. The issue is taken from the attachment, not from the event.
     */
    private Map<String, Object> createVelocityContext(SmartComment comment,
                                                     ApplicationUser author,
                                                     MailAttachManagerImpl mailAttachManager,
                                                     IssueEvent issueEvent) {

        Attachment attachment = attachmentManager.getAttachment(comment.getAttachmentId());
        Issue issue = attachment.getIssue();

        // If there is no project scheme for the author, the collection is empty, and no category
        // can be chosen later.
        Collection<Category> categories = schemeCategoryManager.getProjectScheme(issue, author)
                .map(ProjectScheme::getCategories)
                .orElse(Collections.emptyList());

        // Uses the stored category for this attachment if the scheme still has it; otherwise it
        // uses the scheme's first default category. Example: stored id 7 with scheme categories 5
        // (default) and 7 gives 7. A stored id of 9, or no stored id, gives 5.
        Optional<Category> categoryOptional = issueAttachmentService.getAttachmentCategoryId(issue, attachment.getId())
                .map(categoryId -> categories.stream().filter(c -> c.getId().equals(categoryId)).findFirst())
                .filter(Optional::isPresent)
                .orElse(
                        categories.stream().filter(Category::isDefaultCategory).findFirst()
                );

        Map<String, Object> contextParams = new HashMap<>();

        if (categoryOptional.isPresent()) {
            Category category = categoryOptional.get();
            // Jira's standard mail parameters for the event, built in the current user's locale,
            // form the base of the context. The entries put afterwards replace any with the same
            // key.
            TemplateContext templateContext = templateContextFactory.getTemplateContext(authenticationContext.getLocale(), issueEvent);
            contextParams.putAll(JiraMailQueueUtils.getContextParamsBody(templateContext.getTemplateParams()));
            contextParams.put("author", author);
            contextParams.put("attachmentsManager", mailAttachManager);
            contextParams.put("attachment", attachment);
            contextParams.put("currentComment", comment);
            contextParams.put("categoryName", category.getName());
            contextParams.put("ATLASSIAN_LOGO_ICON", ATLASSIAN_LOGO_ICON);
            contextParams.put("COMMENT_ICON", COMMENT_ICON);
            contextParams.put("BLANK_ICON", BLANK_ICON);
        }
        return contextParams;
    }

    /**
     * Fetches Jira's CSS inliner on every call and applies it to the rendered HTML.
     */
    private String applyCssStyles(String body) {
        BotoCssInliner botocssInliner = ComponentAccessor.getComponent(BotoCssInliner.class);
        return botocssInliner.applyStyles(body);
    }

}
