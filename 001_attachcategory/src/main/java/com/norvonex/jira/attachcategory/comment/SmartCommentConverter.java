/*
 * Turns stored AOSmartComment records into SmartComment view objects for the logged-in user.
 * toSmartComments maps a list through toSmartComment, which loads the record's issue and then
 * fills author, avatar, raw and rendered content and timestamps from one of two sources: a linked
 * Jira comment when the record holds a Jira comment id, otherwise the record's own fields. Both
 * branches end in initTimeTitles, which builds the display time strings in the user's date format.
 * Ids and edit/delete flags are then added from the record and SmartPermissionManager.
 */
package com.norvonex.jira.attachcategory.comment;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.spi.UserProfileAccessor;
import com.norvonex.jira.attachcategory.comment.entity.SmartComment;
import com.norvonex.jira.attachcategory.comment.entity.ao.AOSmartComment;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmartCommentConverter {
    private UserManager userManager;
    private IssueManager issueManager;
    private I18nResolver i18nResolver;
    private AvatarService avatarService;
    private CommentManager commentManager;
    private RendererManager rendererManager;
    private DateTimeFormatter dateTimeFormatter;
    private UserProfileAccessor userProfileAccessor;
    private SmartPermissionManager smartPermissionManager;
    private JiraAuthenticationContext authenticationContext;

    @Autowired
    public SmartCommentConverter(
            @ComponentImport UserManager userManager,
            @ComponentImport IssueManager issueManager,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport AvatarService avatarService,
            @ComponentImport CommentManager commentManager,
            @ComponentImport RendererManager rendererManager,
            @ComponentImport DateTimeFormatter dateTimeFormatter,
            @ComponentImport UserProfileAccessor userProfileAccessor,
            SmartPermissionManager smartPermissionManager,
            @ComponentImport JiraAuthenticationContext authenticationContext) {
        this.userManager = userManager;
        this.issueManager = issueManager;
        this.i18nResolver = i18nResolver;
        this.avatarService = avatarService;
        this.commentManager = commentManager;
        this.rendererManager = rendererManager;
        this.dateTimeFormatter = dateTimeFormatter;
        this.userProfileAccessor = userProfileAccessor;
        this.smartPermissionManager = smartPermissionManager;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Keeps input order and returns a new list; an empty input gives an empty list. Each element
     * makes its own issue, user and renderer lookups.
     */
    List<SmartComment> toSmartComments(List<AOSmartComment> aoSmartComments) {
        List<SmartComment> smartComments = new ArrayList<>();

        for (AOSmartComment aoSmartComment : aoSmartComments) {
            smartComments.add(toSmartComment(aoSmartComment));
        }

        return smartComments;
    }

    /**
     * The current user is read once and shared by the avatar lookup and both permission checks.
     * The issue's render context is handed down so wiki markup is rendered against that issue.
     */
    SmartComment toSmartComment(AOSmartComment aoSmartComment) {
        SmartComment.Builder commentBuilder = SmartComment.newBuilder();

        ApplicationUser currentUser = authenticationContext.getLoggedInUser();
        Issue issue = issueManager.getIssueObject(aoSmartComment.getIssueId());
        IssueRenderContext renderContext = issue.getIssueRenderContext();

        // A non-null Jira comment id means author, body and times come from the native Jira
        // comment, and the record's own author, content and times are not read at all.
        Long jiraCommentId = aoSmartComment.getJiraCommentId();
        if (jiraCommentId != null) {
            commentBuilder = initJiraCommentFields(commentBuilder, jiraCommentId, renderContext, currentUser);
        } else {
            commentBuilder = initSmartCommentFields(commentBuilder, aoSmartComment, renderContext, currentUser);
        }

        // Permissions are always judged on the stored record, even when the shown content came
        // from a Jira comment.
        Boolean canDelete = smartPermissionManager.canDeleteComment(aoSmartComment, currentUser);
        Boolean canEdit = smartPermissionManager.canEditComment(aoSmartComment, currentUser);

        // setIds runs on both paths, so the ids always come from the record, never from the Jira
        // comment.
        return commentBuilder
                .setIds(aoSmartComment)
                .setCanEdit(canEdit)
                .setCanDelete(canDelete)
                .build();
    }

    private SmartComment.Builder initSmartCommentFields(SmartComment.Builder commentBuilder,
                                                        AOSmartComment aoSmartComment,
                                                        IssueRenderContext renderContext,
                                                        ApplicationUser currentUser) {
        // The author is looked up by stored key; if no user is found the null author falls through
        // to the anonymous profile below.
        ApplicationUser author = userManager.getUserByKey(aoSmartComment.getAuthorKey());
        // The avatar URL is requested as seen by the current user, at SMALL size.
        commentBuilder.setAuthorAvatarUrl(avatarService.getAvatarURL(currentUser, author, Avatar.Size.SMALL).toString());

        UserProfile authorProfile = author != null
                ? userProfileAccessor.getUserProfile(author.getUsername())
                : userProfileAccessor.getAnonymousUserProfile();
        commentBuilder.setAuthor(authorProfile);

        // Stored times may be null; initTimeTitles then sets both display strings to empty.
        Long createTime = aoSmartComment.getCreateTime();
        commentBuilder.setCreateTime(createTime);

        Long updateTime = aoSmartComment.getUpdateTime();
        commentBuilder.setUpdateTime(updateTime);

        // Both the raw markup and its wiki-rendered HTML are set from the same text.
        String content = aoSmartComment.getContent();
        commentBuilder.setContent(content);
        commentBuilder.setRenderedContent(renderContent(content, renderContext));

        return initTimeTitles(commentBuilder, createTime, updateTime);
    }

    private SmartComment.Builder initJiraCommentFields(SmartComment.Builder commentBuilder,
                                                       Long jiraCommentId,
                                                       IssueRenderContext renderContext,
                                                       ApplicationUser currentUser) {
        Comment jiraComment = commentManager.getCommentById(jiraCommentId);
        ApplicationUser author = jiraComment.getAuthorApplicationUser();
        commentBuilder.setAuthorAvatarUrl(avatarService.getAvatarURL(currentUser, author, Avatar.Size.SMALL).toString());

        UserProfile authorProfile = author != null
                ? userProfileAccessor.getUserProfile(author.getUsername())
                : userProfileAccessor.getAnonymousUserProfile();
        commentBuilder.setAuthor(authorProfile);

        String content = jiraComment.getBody();
        commentBuilder.setContent(content);
        commentBuilder.setRenderedContent(renderContent(content, renderContext));
        // Dates are turned into epoch milliseconds so this branch feeds initTimeTitles the same
        // units as the stored record does.
        Long createTime = jiraComment.getCreated().getTime();
        commentBuilder.setCreateTime(createTime);

        Long updateTime = jiraComment.getUpdated().getTime();
        commentBuilder.setUpdateTime(updateTime);

        return initTimeTitles(commentBuilder, createTime, updateTime);
    }

    /**
     * Example: create 1000 and update 1000 give the "created" prefix; create 1000 and update 5000
     * give "updated". Either way the date shown is the update time, formatted for the logged-in
     * user, and the title holds the same instant in COMPLETE style. If either time is null, both
     * strings are empty.
     */
    private SmartComment.Builder initTimeTitles(SmartComment.Builder commentBuilder, Long createTime, Long updateTime) {
        DateTimeFormatter userDateTimeFormatter = dateTimeFormatter.forLoggedInUser();
        if (createTime != null && updateTime != null) {
            // equals compares the Long values; == would compare boxed references and could report
            // equal times as different.
            String prefix = createTime.equals(updateTime)
                    ? i18nResolver.getText("attach.cat.file-viewer.comments.created")
                    : i18nResolver.getText("attach.cat.file-viewer.comments.updated");
            Date commentDate = new Date(updateTime);
            commentBuilder.setTime(prefix + " " + userDateTimeFormatter.format(commentDate));
            commentBuilder.setTimeTitle(userDateTimeFormatter.withStyle(DateTimeStyle.COMPLETE).format(commentDate));
        } else {
            commentBuilder.setTime("");
            commentBuilder.setTimeTitle("");
        }

        return commentBuilder;
    }

    /**
     * The renderer is fetched by its type key on every call, then renders the markup in the
     * issue's context.
     */
    private String renderContent(String content, IssueRenderContext context) {
        JiraRendererPlugin rendererForType = rendererManager.getRendererForType("atlassian-wiki-renderer");
        return rendererForType.render(content, context);
    }
}
