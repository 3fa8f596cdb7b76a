/*
 * Implements workflow checks on categorized attachments: per-category file count limits, whether
 * categories hold matching files, and whether an uploader belongs to a group, a project role or a
 * list of user names. Checks on an existing issue read its stored attachments through
 * AttachmentManager and the authors of temporary files through WorkflowAttachmentService. The
 * WhileIssueCreating variants read only the issue's AttachmentsCache entry and test the acting
 * user. Boolean methods report the outcome, while void methods return normally on success and
 * otherwise throw InvalidInputException with a message from I18nResolver. Limit, sign, category
 * name and filter settings come from the workflow args map.
 */
package com.norvonex.jira.attachcategory.workflow;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.workflow.InvalidInputException;
import com.norvonex.jira.attachcategory.attachment.IssueAttachmentService;
import com.norvonex.jira.attachcategory.cache.AttachmentsCache;
import com.norvonex.jira.attachcategory.cache.entity.AttachmentsCacheEntity;
import com.norvonex.jira.attachcategory.entity.CategorizedTempAttachment;
import com.norvonex.jira.attachcategory.entity.SmartAttachmentData;
import com.norvonex.jira.attachcategory.entity.SmartCategory;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Scheme;
import com.norvonex.jira.attachcategory.util.AttachmentUtil;
import com.norvonex.jira.attachcategory.util.SmartUserUtil;
import com.norvonex.jira.attachcategory.util.UserUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.norvonex.jira.attachcategory.workflow.WorkflowParamFields.CATEGORY_NAME;
import static com.norvonex.jira.attachcategory.workflow.WorkflowParamFields.EQUAL_SIGN;
import static com.norvonex.jira.attachcategory.workflow.WorkflowParamFields.LIMIT_NUMBER;

@Component
public class WorkflowFunctions {
    /**
     * Each collaborator is assigned only in the constructor, and the class holds no other state,
     * so results depend only on the arguments and on what these services return.
     */
    private I18nResolver i18n;
    private UserManager userManager;
    private GroupManager groupManager;
    private ProjectRoleManager roleManager;
    private AttachmentManager attachmentManager;
    private WorkflowAttachmentService workflowAttachmentService;
    private IssueAttachmentService issueAttachmentService;
    private AttachmentsCache attachmentsCache;
    private SchemeCategoryManager schemeCategoryManager;

    @Autowired
    public WorkflowFunctions(@ComponentImport I18nResolver i18n,
                             @ComponentImport UserManager userManager,
                             @ComponentImport GroupManager groupManager,
                             @ComponentImport ProjectRoleManager roleManager,
                             @ComponentImport AttachmentManager attachmentManager,
                             WorkflowAttachmentService workflowAttachmentService,
                             IssueAttachmentService issueAttachmentService,
                             AttachmentsCache attachmentsCache,
                             SchemeCategoryManager schemeCategoryManager) {
        this.i18n = i18n;
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.roleManager = roleManager;
        this.attachmentManager = attachmentManager;
        this.workflowAttachmentService = workflowAttachmentService;
        this.issueAttachmentService = issueAttachmentService;
        this.attachmentsCache = attachmentsCache;
        this.schemeCategoryManager = schemeCategoryManager;
    }

    /**
     * Leaves name matching to WorkflowAttachmentService, which yields SmartCategory objects tied
     * to the issue and user; the overload below works from the project's scheme alone.
     */
    public Collection<SmartCategory> getCategoryByNames(Collection<String> names, Issue issue, ApplicationUser user) {
        return workflowAttachmentService.getSmartCategoryByNames(names, issue, user);
    }

    /**
     * Matching ignores case on both sides, so "Specs" selects a category named "SPECS". The result
     * keeps the scheme's category order, and a project without a scheme gives an empty list rather
     * than an error.
     */
    public Collection<Category> getCategoryByNames(Collection<String> names, long projectId) {
        final List<String> namesInLowerCase = names.stream().map(String::toLowerCase).collect(Collectors.toList());

        final Optional<Scheme> schemeOptional = schemeCategoryManager.getScheme(projectId);
        if (!schemeOptional.isPresent()) {
            return Collections.emptyList();
        }
        final Scheme scheme = schemeOptional.get();
        return scheme.getCategories().stream()
                .filter(category -> namesInLowerCase.contains(category.getName().toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * When the category is absent from the issue's smart attachment data, the method returns
     * without applying any limit, so even a ">= 1" rule passes. Otherwise only names that pass the
     * args filter are counted and then handed to checkAttachmentCountLimit.
     */
    public void checkCategoryFilesLimit(final Map args, final Issue issue, final Category category, final ApplicationUser user) throws InvalidInputException {
        final SmartAttachmentData smartAttachmentData = issueAttachmentService.getSmartAttachmentData(issue, user);
        final Optional<SmartCategory> smartCategoryOptional = smartAttachmentData.getSmartCategory(category.getId());
        if (!smartCategoryOptional.isPresent()) {
            return;
        }
        final SmartCategory smartCategory = smartCategoryOptional.get();
        final String userName = SmartUserUtil.getUserName(user);
        final int attachmentsCount = workflowAttachmentService.getAttachmentNamesFiltered(args, smartCategory, userName).size();
        checkAttachmentCountLimit(args, attachmentsCount);
    }

    /**
     * Returns true as soon as one category is non-empty under the args filter, because anyMatch
     * stops there; an empty collection gives false.
     */
    public boolean checkCategoriesNotEmpty(final Map args, final Collection<SmartCategory> categories, final ApplicationUser user) {
        final String userName = UserUtil.getUserName(user);
        return categories.stream()
                .map(category -> workflowAttachmentService.isCategoryEmptyByParams(category, args, userName))
                .anyMatch(isEmpty -> !isEmpty);
    }

    /**
     * Passes if any single uploader is in the group. Authors of temporary files are tried first,
     * then authors of stored attachments.
     */
    public void uploaderInGroup(Issue issue, String groupName) throws InvalidInputException {
        for (String userName : workflowAttachmentService.getAuthorsOfTempFiles(issue)) {
            ApplicationUser user = userManager.getUserByName(userName);
            if (groupManager.isUserInGroup(user, groupName)) {
                return;
            }
        }

        Collection<Attachment> attachments = attachmentManager.getAttachments(issue);
        // Reached only when no temporary-file author matched. An issue with no stored attachments
        // then gets the not-found message even if temporary files exist; otherwise the
        // not-in-group message below is thrown.
        if (attachments.isEmpty()) {
            throw new InvalidInputException(i18n.getText("attach.cat.workflow.error.not-found-associated-attachments",
                    new Serializable[]{groupName}));
        }
        for (Attachment attachment : attachments) {
            final ApplicationUser authorAttachment = attachment.getAuthorObject();
            if (groupManager.isUserInGroup(authorAttachment, groupName)) {
                return;
            }
        }
        throw new InvalidInputException(i18n.getText("attach.cat.workflow.error.uploader-is-not-in-the-group",
                new Serializable[]{groupName}));
    }

    /**
     * Passes when any uploader holds the role in the issue's project. Stored attachment authors
     * are checked before temporary-file authors, and null authors or unknown user names are
     * skipped rather than failing.
     */
    public void uploaderInProjectRole(Issue issue, long projectRoleId) throws InvalidInputException {
        final ProjectRole role = roleManager.getProjectRole(projectRoleId);
        final Project project = issue.getProjectObject();
        // An unknown role id fails the check outright, before any uploader is examined.
        if (role == null) {
            throw new InvalidInputException(i18n.getText("attach.cat.workflow.error.project-role-is-not-available"));
        }
        final Collection<Attachment> attachments = attachmentManager.getAttachments(issue);
        if (!attachments.isEmpty()) {
            for (final Attachment attachment : attachments) {
                final ApplicationUser authorAttachment = attachment.getAuthorObject();
                if (authorAttachment != null && roleManager.isUserInProjectRole(authorAttachment, role, project)) {
                    return;
                }
            }
        }
        for (final String userName : workflowAttachmentService.getAuthorsOfTempFiles(issue)) {
            final ApplicationUser user = userManager.getUserByName(userName);
            if (user != null && roleManager.isUserInProjectRole(user, role, project)) {
                return;
            }
        }
        throw new InvalidInputException(i18n.getText("attach.cat.workflow.error.file-uploader-not-in-project-role",
                new Serializable[]{role.getName()}));
    }

    /**
     * An empty name list imposes no restriction. Otherwise any stored attachment or temporary file
     * by a listed name passes, and the match is exact and case-sensitive because it uses
     * List.contains.
     */
    public void uploaderIsUser(Issue issue, String commaDelimitedUserNames) throws InvalidInputException {
        if (commaDelimitedUserNames.isEmpty()) {
            return;
        }
        List<String> userNames = separateCommaDelimitedUserNames(commaDelimitedUserNames);

        for (final Attachment attachment : attachmentManager.getAttachments(issue)) {
            final ApplicationUser authorAttachment = attachment.getAuthorObject();
            if (authorAttachment != null && userNames.contains(authorAttachment.getName())) {
                return;
            }
        }
        final List<String> authorsOfTempAttachments = workflowAttachmentService.getAuthorsOfTempFiles(issue);
        for (final String userName : userNames) {
            if (authorsOfTempAttachments.contains(userName)) {
                return;
            }
        }
        showUploaderIsUserErrors(userNames, commaDelimitedUserNames);
    }

    /**
     * Without a cache entry the count stays 0 and the limit is still applied, so "<= 2" passes
     * while ">= 1" fails.
     */
    public void checkCategoryFilesLimitWhileIssueCreating(final Map args, final Issue issue,
                                                          final Category category) throws InvalidInputException {
        final AttachmentsCacheEntity cachedAttachments = attachmentsCache.getAttachmentsWithoutCleanup(issue);
        int attachmentsCount = 0;
        if (cachedAttachments != null) {
            final List<CategorizedTempAttachment> cachedTempAttachments = cachedAttachments.getTempAttachments();
            // Only temporary attachments tagged with this category's id are counted, and only
            // after their names pass the args filter.
            final List<String> categoryTempAttachmentNames = AttachmentUtil.getAttachmentNamesFromTempByCategoryId(cachedTempAttachments, category.getId());
            attachmentsCount = workflowAttachmentService.getAttachmentNamesFiltered(args, categoryTempAttachmentNames).size();
        }
        checkAttachmentCountLimit(args, attachmentsCount);
    }

    /**
     * Returns false when the issue has no cache entry and true when an entry exists but no
     * categories were given. Otherwise it returns true only if some category has a temporary
     * attachment name that passes the args filter.
     */
    public boolean checkCategoryNotEmptyWhileIssueCreating(final Map args, final Issue issue,
                                                           final Collection<Category> categories) {

        final AttachmentsCacheEntity cachedAttachments = attachmentsCache.getAttachmentsWithoutCleanup(issue);
        if (cachedAttachments != null) {
            if (categories.isEmpty()) {
                return true;
            }
            final List<CategorizedTempAttachment> cachedTempAttachments = cachedAttachments.getTempAttachments();
            final Optional<String> filteredTempAttachmentName = categories.stream()
                    .map(category -> workflowAttachmentService.getAttachmentNamesFiltered(args,AttachmentUtil
                            .getAttachmentNamesFromTempByCategoryId(cachedTempAttachments, category.getId().intValue())))
                    .flatMap(Collection::stream)
                    .findAny();
            return filteredTempAttachmentName.isPresent();
        }
        return false;
    }

    /**
     * A missing cache entry fails with the not-found message. Otherwise the group test is made on
     * the given user, not on the authors of individual files.
     */
    public void uploaderInGroupWhileIssueCreating(final Issue issue, final ApplicationUser user,
                                                  final String groupName) throws InvalidInputException {

        final AttachmentsCacheEntity cachedAttachments = attachmentsCache.getAttachmentsWithoutCleanup(issue);
        if (cachedAttachments == null) {
            throw new InvalidInputException(i18n
                    .getText("attach.cat.workflow.error.not-found-associated-attachments", new Serializable[]{groupName}));
        }
        if (groupManager.isUserInGroup(user, groupName)) {
            return;
        }
        throw new InvalidInputException(i18n.getText("attach.cat.workflow.error.uploader-is-not-in-the-group",
                new Serializable[]{groupName}));
    }

    /**
     * The role is looked up first, so an unknown id gives the unavailable-role message. A missing
     * cache entry and a user outside the role both end in the same not-in-role message.
     */
    public void uploaderInProjectRoleWhileIssueCreating(final Issue issue, final ApplicationUser user,
                                                        final long projectRoleId) throws InvalidInputException {
        final ProjectRole role = roleManager.getProjectRole(projectRoleId);

        if (role == null) {
            throw new InvalidInputException(i18n.getText("attach.cat.workflow.error.project-role-is-not-available"));
        }

        final AttachmentsCacheEntity cachedAttachments = attachmentsCache.getAttachmentsWithoutCleanup(issue);
        if (cachedAttachments != null && roleManager.isUserInProjectRole(user, role, issue.getProjectObject())) {
            return;
        }
        throw new InvalidInputException(i18n.getText("attach.cat.workflow.error.file-uploader-not-in-project-role",
                new Serializable[]{role.getName()}));
    }

    /**
     * An empty list passes. When the user is null or no cache entry exists, userNames stays empty,
     * so the singular message is thrown with the raw configured string. Otherwise the user's name
     * must exactly equal one of the split names.
     */
    public void uploaderIsUserWhileIssueCreating(final ApplicationUser user, final Issue issue,
                                                 final String commaDelimitedUserNames) throws InvalidInputException {
        if (commaDelimitedUserNames.isEmpty()) {
            return;
        }
        final AttachmentsCacheEntity cachedAttachments = attachmentsCache.getAttachmentsWithoutCleanup(issue);
        List<String> userNames = new ArrayList<>();
        if (user != null && cachedAttachments != null) {
            userNames = separateCommaDelimitedUserNames(commaDelimitedUserNames);
            if (userNames.contains(user.getName())) {
                return;
            }
        }
        showUploaderIsUserErrors(userNames, commaDelimitedUserNames);
    }

    // The sign states the relation the attachment count must have to the limit; any other sign means "<".
    private void checkAttachmentCountLimit(final Map args, final int attachmentsCount) throws InvalidInputException {
        // A missing sign makes the switch on a null String throw NullPointerException. A missing
        // or non-numeric limit makes Integer.valueOf throw NumberFormatException before any
        // comparison is made.
        final String equalSign = (String) args.get(EQUAL_SIGN);
        final Integer limit = Integer.valueOf((String) args.get(LIMIT_NUMBER));
        // Each case calls the helper that rejects the opposite relation: ">=" rejects count <
        // limit, ">" rejects count <= limit, "<=" rejects count > limit, and the default rejects
        // count >= limit.
        switch (equalSign) {
            case ">=":
                checkLessLimit(args, attachmentsCount, limit);
                break;
            case ">":
                checkLessOrEqualLimit(args, attachmentsCount, limit);
                break;
            case "<=":
                checkMoreLimit(args, attachmentsCount, limit);
                break;
            case "=":
                checkEqualLimit(args, attachmentsCount, limit);
                break;
            default:
                checkMoreOrEqualLimit(args, attachmentsCount, limit);
                break;
        }
    }

    /**
     * With limit 3, a count of 2 fails in checkLessLimit with the "more" message. A count of 4
     * passes that step and fails here with the less-or-equal message, so only 3 passes.
     */
    private void checkEqualLimit(final Map args, final int attachmentsCount, final int limit) throws InvalidInputException {
        checkLessLimit(args, attachmentsCount, limit);
        if (attachmentsCount != limit) {
            showLimitLessOrEqualErrors(args, limit);
        }
    }

    /**
     * Throws when the count is below the limit. With limit 0 it never fails, since counts come
     * from collection sizes.
     */
    private void checkLessLimit(final Map args, final int attachmentsCount, final int limit) throws InvalidInputException {
        if (attachmentsCount < limit) {
            showLimitMoreErrors(args, limit);
        }
    }

    /**
     * Also fails at equality, so "> 2" rejects a count of exactly 2.
     */
    private void checkLessOrEqualLimit(final Map args, final int attachmentsCount, final int limit) throws InvalidInputException {
        if (attachmentsCount <= limit) {
            showLimitMoreErrors(args, limit);
        }
    }

    /**
     * Used for "<=": with limit 2, a count of 3 fails.
     */
    private void checkMoreLimit(final Map args, final int attachmentsCount, final int limit) throws InvalidInputException {
        if (attachmentsCount > limit) {
            showLimitLessOrEqualErrors(args, limit);
        }
    }

    /**
     * Covers the default case: with limit 2, a count of 2 already fails.
     */
    private void checkMoreOrEqualLimit(final Map args, final int attachmentsCount, final int limit) throws InvalidInputException {
        if (attachmentsCount >= limit) {
            showLimitLessOrEqualErrors(args, limit);
        }
    }

    /**
     * Always throws. The keywords filter adds the filter value to the message, while regex and any
     * other filter leave it out. Each Serializable array must follow its message key's placeholder
     * order, and here the limit comes last, unlike in showLimitMoreErrors.
     */
    private void showLimitLessOrEqualErrors(final Map args, final int limit) throws InvalidInputException {
        final String categoryName = (String) args.get(CATEGORY_NAME);
        final String filterType = WorkflowConfigPageConstants.getFilterType(args);
        final String filterValue = WorkflowConfigPageConstants.getFilterValue(args);
        switch (filterType) {
            case "keywords":
                throw new InvalidInputException(i18n
                        .getText("attach.cat.workflow.validator.limit-attachments.warning.less-or-equal.match",
                                new Serializable[]{filterValue, categoryName, Integer.valueOf(limit)}));
            case "regex":
                throw new InvalidInputException(i18n
                        .getText("attach.cat.workflow.validator.limit-attachments.warning.less-or-equal.regexp",
                                new Serializable[]{categoryName, Integer.valueOf(limit)}));
            default:
                throw new InvalidInputException(i18n
                        .getText("attach.cat.workflow.validator.limit-attachments.warning.less-or-equal",
                                new Serializable[]{categoryName, Integer.valueOf(limit)}));
        }
    }

    /**
     * Always throws. It is reached when the count is at or below a required lower bound, and only
     * the keywords variant carries the filter value.
     */
    private void showLimitMoreErrors(final Map args, final int limit) throws InvalidInputException {
        final String categoryName = (String) args.get(CATEGORY_NAME);
        final String filterType = WorkflowConfigPageConstants.getFilterType(args);
        final String filterValue = WorkflowConfigPageConstants.getFilterValue(args);
        switch (filterType) {
            case "keywords":
                throw new InvalidInputException(i18n
                        .getText("attach.cat.workflow.validator.limit-attachments.warning.more.match",
                                new Serializable[]{Integer.valueOf(limit), filterValue, categoryName}));
            case "regex":
                throw new InvalidInputException(i18n
                        .getText("attach.cat.workflow.validator.limit-attachments.warning.more.regexp",
                                new Serializable[]{Integer.valueOf(limit), categoryName}));
            default:
                throw new InvalidInputException(i18n
                        .getText("attach.cat.workflow.validator.limit-attachments.warning.more",
                                new Serializable[]{Integer.valueOf(limit), categoryName}));
        }
    }

    /**
     * Always throws. The keywords and regex variants both pass the filter value, while any other
     * filter type gives the plain message naming only the category.
     */
    public void showCategoryNotEmptyErrors(Map args, String requiredCategory) throws InvalidInputException {
        final String filter = WorkflowConfigPageConstants.getFilterType(args);
        final String filterValue = WorkflowConfigPageConstants.getFilterValue(args);
        switch (filter) {
            case "keywords":
                throw new InvalidInputException(i18n
                        .getText("attach.cat.workflow.error.empty-category.name-pattern",
                                new Serializable[]{requiredCategory, filterValue}));
            case "regex":
                throw new InvalidInputException(i18n
                        .getText("attach.cat.workflow.error.empty-category.regexp",
                                new Serializable[]{requiredCategory, filterValue}));
            default:
                throw new InvalidInputException(i18n
                        .getText("attach.cat.workflow.error.empty-category", new Serializable[]{requiredCategory}));
        }
    }

    /**
     * The condition amounts to a size greater than one. Two or more names select the plural
     * message, while one name or an empty list selects the singular one, and both get the original
     * unsplit string.
     */
    private void showUploaderIsUserErrors(final List<String> userNames, final String commaDelimitedUserNames)
            throws InvalidInputException {
        if (!userNames.isEmpty() && userNames.size() != 1) {
            throw new InvalidInputException(i18n
                    .getText("attach.cat.workflow.error.file-uploader-is-not-users",
                            new Serializable[]{commaDelimitedUserNames}));
        } else {
            throw new InvalidInputException(i18n
                    .getText("attach.cat.workflow.error.file-uploader-is-not-user",
                            new Serializable[]{commaDelimitedUserNames}));
        }
    }

    /**
     * Without a comma, the whole string becomes a single untrimmed entry. With a comma, whitespace
     * is trimmed only around commas, and the -1 limit keeps trailing empty entries, so " u1 , u2,"
     * yields [" u1", "u2", ""]. The comma branch returns a fixed-size list from Arrays.asList.
     */
    private List<String> separateCommaDelimitedUserNames(final String commaDelimitedUserNames) {
        List<String> userNames = new ArrayList<>();
        if (commaDelimitedUserNames.contains(",")) {
            userNames = Arrays.asList(commaDelimitedUserNames.split("\\s*,\\s*", -1));
        } else {
            userNames.add(commaDelimitedUserNames);
        }
        return userNames;
    }
}
