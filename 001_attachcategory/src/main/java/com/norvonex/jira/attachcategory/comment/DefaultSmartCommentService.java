/*
 * Manages threaded comments on issue attachments, stored through SmartCommentDAO. Some comment
 * rows are linked to a Jira comment by jiraCommentId. Most methods ask SmartPermissionManager
 * first and return NOT_PERMITTED_RESULT or false on refusal. Adding a comment subscribes the
 * author as an issue watcher and publishes a SmartCommentAddedEvent to the registered listeners.
 * For linked rows, update and delete act on the Jira comment through CommentManager. Rows whose
 * Jira comment no longer exists are purged before the ids of commented attachments are listed.
 */
package com.norvonex.jira.attachcategory.comment;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;
import com.norvonex.jira.attachcategory.ServiceError;
import com.norvonex.jira.attachcategory.ServiceResult;
import com.norvonex.jira.attachcategory.comment.dao.SmartCommentDAO;
import com.norvonex.jira.attachcategory.comment.dao.SmartCommentThreadDAO;
import com.norvonex.jira.attachcategory.comment.entity.DecoratedSmartComments;
import com.norvonex.jira.attachcategory.comment.entity.SmartComment;
import com.norvonex.jira.attachcategory.comment.entity.ao.AOSmartComment;
import com.norvonex.jira.attachcategory.comment.event.SmartCommentAddedEvent;
import com.norvonex.jira.attachcategory.comment.event.SmartCommentEvent;
import com.norvonex.jira.attachcategory.comment.event.SmartCommentEventListener;
import com.norvonex.jira.attachcategory.comment.event.SmartCommentEventPublisher;
import com.norvonex.jira.attachcategory.document.SmartDocumentService;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.service.SmartIssueWatchService;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultSmartCommentService implements SmartCommentEventPublisher, SmartCommentService {

    /**
     * Shared result returned by every permission refusal in the ServiceResult-returning methods.
     */
    public static final ServiceResult NOT_PERMITTED_RESULT = ServiceResult.ERROR(ServiceError.NOT_PERMITTED);

    /**
     * Copy-on-write list, so a listener can register while an event is being published without a
     * ConcurrentModificationException; publishing iterates a snapshot.
     */
    private List<SmartCommentEventListener> smartCommentEventListeners = new CopyOnWriteArrayList<>();
    private SmartDocumentService smartDocumentService;
    private CommentManager commentManager;
    private SmartCommentDAO smartCommentDAO;
    private AttachmentManager attachmentManager;
    private SmartCommentThreadDAO smartCommentThreadDAO;
    private SmartCommentConverter smartCommentConverter;
    private SmartPermissionManager smartPermissionManager;
    private SmartIssueWatchService smartIssueWatchService;

    private JiraAuthenticationContext authenticationContext;


    @Autowired
    public DefaultSmartCommentService(SmartDocumentService smartDocumentService,
                                      @ComponentImport CommentManager commentManager,
                                      SmartCommentDAO smartCommentDAO,
                                      @ComponentImport AttachmentManager attachmentManager,
                                      SmartCommentThreadDAO smartCommentThreadDAO,
                                      SmartCommentConverter smartCommentConverter,
                                      SmartPermissionManager smartPermissionManager,
                                      SmartIssueWatchService smartIssueWatchService,
                                      @ComponentImport JiraAuthenticationContext authenticationContext) {
        this.smartDocumentService = smartDocumentService;
        this.commentManager = commentManager;
        this.smartCommentDAO = smartCommentDAO;
        this.attachmentManager = attachmentManager;
        this.smartCommentThreadDAO = smartCommentThreadDAO;
        this.smartCommentConverter = smartCommentConverter;
        this.smartPermissionManager = smartPermissionManager;
        this.smartIssueWatchService = smartIssueWatchService;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void registerListener(SmartCommentEventListener smartCommentEventListener) {
        smartCommentEventListeners.add(smartCommentEventListener);
    }

    @Override
    public void publishSmartCommentEvent(SmartCommentEvent smartCommentEvent) {
        for (SmartCommentEventListener smartCommentEventListener : smartCommentEventListeners) {
            if (smartCommentEvent instanceof SmartCommentAddedEvent) {
                smartCommentEventListener.onCommentAdded((SmartCommentAddedEvent) smartCommentEvent);
            }
        }
    }

    @Override
    public List<SmartComment> getCommentsByThread(int threadId) {
        return smartCommentConverter.toSmartComments(smartCommentDAO.getCommentsByThread(threadId));
    }

    @Override
    public ServiceResult<SmartComment> updateComment(int commentId, String content) {
        Optional<AOSmartComment> aoSmartCommentOptional = smartCommentDAO.getComment(commentId);

        if (aoSmartCommentOptional.isPresent() && smartPermissionManager.canEditComment(aoSmartCommentOptional.get(), authenticationContext.getLoggedInUser())) {
            AOSmartComment aoSmartComment = aoSmartCommentOptional.get();
            if (aoSmartComment.getJiraCommentId() != null) {
                MutableComment jiraMutableComment = commentManager.getMutableComment(aoSmartComment.getJiraCommentId());
                jiraMutableComment.setBody(content);
                jiraMutableComment.setUpdated(new Date());

                commentManager.update(jiraMutableComment, false);
            } else {
                aoSmartCommentOptional = smartCommentDAO.updateComment(commentId, content);
            }
            return ServiceResult.SUCCESS(smartCommentConverter.toSmartComment(aoSmartCommentOptional.get()));
        } else {
            return NOT_PERMITTED_RESULT;
        }
    }

    @Override
    public ServiceResult<SmartComment> addComment(int threadId, Issue issue, Long attachId, String content, ApplicationUser author) {
        if (smartPermissionManager.canAddComments(issue, author)) {
            AOSmartComment aoSmartComment =
                    smartCommentDAO.createComment(threadId, issue.getId(), attachId, getAuthorKey(), new Date().getTime(), content);
            SmartComment smartComment = smartCommentConverter.toSmartComment(aoSmartComment);

            smartIssueWatchService.subscribeToWatchIssue(author, issue);
            publishSmartCommentEvent(new SmartCommentAddedEvent(smartComment));
            return ServiceResult.SUCCESS(smartComment);
        } else {
            return NOT_PERMITTED_RESULT;
        }
    }

    @Override
    public ServiceResult<DecoratedSmartComments> createThread(Long issueId, Long attachId, String content, ApplicationUser author) {
        Issue issue = attachmentManager.getAttachment(attachId).getIssue();
        if (smartPermissionManager.canAddComments(issue, author)) {
            int newThreadId = smartCommentThreadDAO.createThread();
            AOSmartComment aosmartComment = smartCommentDAO.createComment(newThreadId, issueId, attachId, getAuthorKey(author), new Date().getTime(), content);
            SmartComment smartComment = smartCommentConverter.toSmartComment(aosmartComment);

            smartIssueWatchService.subscribeToWatchIssue(author, issue);
            publishSmartCommentEvent(new SmartCommentAddedEvent(smartComment));
            Boolean canDelete = smartPermissionManager.canDeleteAllComments(author, issue);
            Boolean showNotificationInfoIcon = (author != null) && smartIssueWatchService.isNotWatching(author, issue);
            return ServiceResult.SUCCESS(
                    new DecoratedSmartComments(Lists.newArrayList(smartComment), canDelete, showNotificationInfoIcon)
            );
        } else {
            return NOT_PERMITTED_RESULT;
        }
    }

    @Override
    public void createThread(Long issueId, Long attachId, Long jiraCommentId) {
        int newThreadId = smartCommentThreadDAO.createThread();
        smartCommentDAO.createComment(newThreadId, issueId, attachId, jiraCommentId);
    }

    @Override
    public boolean removeComment(int commentId) {
        Optional<AOSmartComment> aoSmartCommentOptional = smartCommentDAO.getComment(commentId);

        if (aoSmartCommentOptional.isPresent() && smartPermissionManager.canDeleteComment(aoSmartCommentOptional.get(), authenticationContext.getLoggedInUser())) {
            if (aoSmartCommentOptional.get().getJiraCommentId() != null) {
                Comment jiraComment = commentManager.getCommentById(aoSmartCommentOptional.get().getJiraCommentId());
                if (jiraComment != null) {
                    commentManager.delete(jiraComment);
                }
            }

            smartCommentDAO.removeComment(commentId);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean deleteThread(Issue issue, int threadId) {
        if (smartPermissionManager.canDeleteAllComments(issue)) {
            smartCommentDAO.getCommentsByThread(threadId).stream()
                    .filter(aoSmartComment -> aoSmartComment.getJiraCommentId() != null)
                    .forEach(aoSmartComment -> {
                        Optional.ofNullable(commentManager.getCommentById(aoSmartComment.getJiraCommentId())).ifPresent(commentManager::delete);
                    });
            smartCommentDAO.removeAllByThread(threadId);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public ServiceResult<DecoratedSmartComments> createDecoratedComments(ApplicationUser user, Issue issue, Long currentAttachId) {
        if (smartPermissionManager.canViewIssue(issue, user)) {
            Boolean canDeleteAllComments = smartPermissionManager.canDeleteAllComments(user, issue);
            Boolean showNotificationInfoIcon = (user != null) && smartIssueWatchService.isNotWatching(user, issue);

            List<AOSmartComment> smartComments = smartCommentDAO
                    .getComments(smartDocumentService.getAttachmentIdsWithRevisionsAddedBefore(currentAttachId));
            return ServiceResult.SUCCESS(new DecoratedSmartComments(smartCommentConverter.toSmartComments(smartComments),
                    canDeleteAllComments,
                    showNotificationInfoIcon));
        } else {
            return NOT_PERMITTED_RESULT;
        }
    }

    @Override
    public List<Long> getAttachmentIdsWithSmartComment(Long issueId) {
        checkOnExistenceJIRAComments(issueId);
        return smartCommentDAO.getIssueAttachmentIdsWithComments(issueId);
    }


    /**
     * Returns an empty key for an anonymous session.
     */
    private String getAuthorKey() {
        ApplicationUser author = authenticationContext.getLoggedInUser();
        return author != null ? author.getKey() : "";
    }

    private String getAuthorKey(ApplicationUser author) {
        return author != null ? author.getKey() : "";
    }

    private void checkOnExistenceJIRAComments(Long issueId) {
        // Maps each linked row to its Jira comment id when CommentManager finds no comment, or to
        // null when it does, then drops the nulls. Example: rows linked to Jira comments 5 and 7,
        // where only 5 exists, lead to removeByJiraComment(7).
        smartCommentDAO.getCommentsByIssue(issueId)
                .stream()
                .filter(aoSmartComment -> aoSmartComment.getJiraCommentId() != null)
                .map(aoSmartComment -> {
                    Long commentId = aoSmartComment.getJiraCommentId();
                    MutableComment jiraComment = commentManager.getMutableComment(commentId);
                    return jiraComment == null ? commentId : null;
                })
                .filter(Objects::nonNull)
                .forEach(commentId -> smartCommentDAO.removeByJiraComment(commentId));
    }
}
