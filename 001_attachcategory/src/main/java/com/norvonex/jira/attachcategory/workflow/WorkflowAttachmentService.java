/*
 * Runs workflow actions on an issue's categorized attachments: emailing, moving or deleting the
 * files of named categories, and checking whether a category still holds anything once filtered.
 * Each action resolves categories for the issue and user, then narrows their plain attachments,
 * document revisions and temporary file names with one filter taken from the args map. The filter
 * is either comma-separated keywords or a regex. The narrowed result goes to the mail sender, the
 * smart attachment manager or Jira's attachment service. Documents are matched as a whole, by view
 * name or by any revision's file name, and the args map is only read.
 */
package com.norvonex.jira.attachcategory.workflow;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.attachment.IssueAttachmentService;
import com.norvonex.jira.attachcategory.attachment.SmartAttachmentManager;
import com.norvonex.jira.attachcategory.document.DocumentManager;
import com.norvonex.jira.attachcategory.entity.SmartAttachmentData;
import com.norvonex.jira.attachcategory.entity.SmartCategory;
import com.norvonex.jira.attachcategory.entity.SmartCategoryDocument;
import com.norvonex.jira.attachcategory.mail.EmailParams;
import com.norvonex.jira.attachcategory.mail.MailSender;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;
import com.norvonex.jira.attachcategory.scheme.dto.entity.BaseScheme;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.util.AttachmentUtil;
import com.norvonex.jira.attachcategory.util.SmartUserUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose collaborators are all injected through the constructor and assigned once;
 * no other mutable state is held, so calls do not depend on each other.
 */
@Component
public class WorkflowAttachmentService {

    private SchemeCategoryManager schemeCategoryManager;
    private AttachmentService attachmentService;
    private IssueAttachmentService issueAttachmentService;
    private SmartAttachmentManager smartAttachmentManager;
    private DocumentManager documentManager;
    private MailSender mailSender;

    @Autowired
    public WorkflowAttachmentService(@ComponentImport AttachmentService attachmentService,
                                     SchemeCategoryManager schemeCategoryManager,
                                     IssueAttachmentService issueAttachmentService,
                                     SmartAttachmentManager smartAttachmentManager,
                                     DocumentManager documentManager,
                                     MailSender mailSender) {
        this.attachmentService = attachmentService;
        this.schemeCategoryManager = schemeCategoryManager;
        this.issueAttachmentService = issueAttachmentService;
        this.smartAttachmentManager = smartAttachmentManager;
        this.documentManager = documentManager;
        this.mailSender = mailSender;
    }

    /**
     * Loads the issue's attachment data as seen by the user on every call, and lets that data pick
     * the categories whose names appear in the collection.
     */
    Collection<SmartCategory> getSmartCategoryByNames(Collection<String> names, Issue issue, ApplicationUser user) {
        SmartAttachmentData smartAttachmentData = issueAttachmentService.getSmartAttachmentData(issue, user);
        return smartAttachmentData.getSmartCategoryByNames(names);
    }

    /**
     * Looks up temp attachment authors by the issue's numeric id, not by the Issue object.
     */
    List<String> getAuthorsOfTempFiles(Issue issue) {
        return smartAttachmentManager.getIssueTempAttachmentUserNames(issue.getId());
    }

    /**
     * True only when nothing passes the args filter: no plain attachment, no revision of a
     * matching document, and no temp file name of the given user. With no filter set, any single
     * attachment or temp file makes the category non-empty.
     */
    boolean isCategoryEmptyByParams(SmartCategory smartCategory, Map args, String userName) {

        // Both attachment kinds are gathered into one list only so that a single isEmpty check
        // covers them.
        List<Attachment> filteredAttachment = new LinkedList<>();
        filteredAttachment.addAll(getAttachmentsFiltered(args, smartCategory.getAttachments()));
        filteredAttachment.addAll(getDocumentAttachmentsFiltered(args, smartCategory.getDocuments()));
        List<String> userTmpAttachments = smartCategory.getUserTmpAttachments(userName);
        userTmpAttachments = getAttachmentNamesFiltered(args, userTmpAttachments);

        return filteredAttachment.isEmpty() && userTmpAttachments.isEmpty();
    }

    /**
     * Resolves the named categories and sends their filtered attachments in a single mail. Temp
     * file names are not included. For matched documents only the newest revision is sent.
     * MessagingException and IOException from the mail sender reach the caller unchanged.
     */
    public void sendAttachmentsToEmailByParams(EmailParams emailParams,
                                               String commaSeparatedCategoryNames,
                                               Map args,
                                               Issue issue,
                                               ApplicationUser user) throws MessagingException, IOException {

        // For example, "Specs, Plans,,Specs" becomes the set {"Specs", "Plans"}. Blank entries are
        // dropped, and so are duplicates.
        Collection<String> categoryNames = splitCategoryNames(commaSeparatedCategoryNames);
        Collection<SmartCategory> categories = getSmartCategoryByNames(categoryNames, issue, user);
        // Attachments of all categories are concatenated in category order, as produced by
        // flatMap.
        List<Attachment> attachmentsForSend = categories.stream()
                .flatMap(smartCategory ->
                        getAttachmentsFilteredForSendFromSmartCategory(smartCategory, args).stream())
                .collect(Collectors.toList());

        mailSender.sendAttachmentsToEmail(issue, emailParams, user, attachmentsForSend);
    }

    /**
     * The target is looked up by case-insensitive name among the scheme categories, and nothing
     * happens if it is not found. An empty source name moves every scheme category into the
     * target. A source name that matches no category moves nothing.
     */
    public void moveAttachmentsBetweenCategoriesByParams(String sourceCategoryName,
                                                         String targetCategoryName,
                                                         boolean moveLastDocumentRevision,
                                                         Map args,
                                                         Issue issue,
                                                         ApplicationUser user) {

        // A single fetched category list serves both the target lookup and the source lookup, so
        // the two always come from the same scheme data.
        List<Category> categories = schemeCategoryManager.getSchemeCategories(issue, user);

        findCategoryByName(categories, targetCategoryName)
                .ifPresent(targetCategory -> {
                    if (sourceCategoryName.isEmpty()) {
                        //Вытащить все категории
                        categories
                                .forEach(sourceCategory -> moveBetweenCategories(sourceCategory,
                                        targetCategory,
                                        moveLastDocumentRevision,
                                        args,
                                        issue,
                                        user));
                    } else {
                        findCategoryByName(categories, sourceCategoryName)
                                .ifPresent(sourceCategory -> moveBetweenCategories(sourceCategory,
                                        targetCategory,
                                        moveLastDocumentRevision,
                                        args,
                                        issue,
                                        user));

                    }
                });
    }

    /**
     * Matches names exactly and case-sensitively against the project scheme. This differs from
     * findCategoryByName, which ignores case.
     */
    List<Category> getCategoriesByNames(Collection<String> categoryNames, Issue issue, ApplicationUser user) {
        return getCategoriesByPredicate(category -> categoryNames.contains(category.getName()), issue, user);
    }

    /**
     * Returns an empty list when the issue has no project scheme, so callers never receive null.
     */
    private List<Category> getCategoriesByPredicate(Predicate<Category> filter, Issue issue, ApplicationUser user) {
        return schemeCategoryManager.getProjectScheme(issue, user)
                .map(BaseScheme::getCategories)
                .map(list -> list.stream().filter(filter).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    /**
     * For each category it gathers the filtered plain attachments and every revision of the
     * matching documents. It removes the current user's filtered temp names at once, and only then
     * deletes the gathered attachments. Temp names are therefore already gone if a later deletion
     * fails.
     */
    public void deleteAttachmentsFromCategoriesByParams(Issue issue,
                                                        String commaSeparatedCategoryNames,
                                                        Map args,
                                                        ApplicationUser user) {
        Collection<String> categoryNames = splitCategoryNames(commaSeparatedCategoryNames);
        Collection<SmartCategory> categories = getSmartCategoryByNames(categoryNames, issue, user);

        List<Attachment> attachmentsForRemove = new LinkedList<>();

        categories.forEach(smartCategory -> {
            attachmentsForRemove.addAll(getAttachmentsFiltered(args, smartCategory.getAttachments()));
            attachmentsForRemove.addAll(getDocumentAttachmentsFiltered(args, smartCategory.getDocuments()));
            removeTempAttachmentNames(smartCategory, args, issue, user);
        });
        removeAttachments(attachmentsForRemove, user);
    }

    /**
     * Each deletion gets its own service context, so errors from one attachment are not mixed with
     * another's. The first failing delete throws IllegalStateException with its messages joined by
     * spaces. That stops the loop, and attachments deleted before it stay deleted.
     */
    private void removeAttachments(Collection<Attachment> attachments, ApplicationUser user) {
        attachments.forEach(attachment -> {
            JiraServiceContextImpl serviceContext = new JiraServiceContextImpl(user);
            attachmentService.delete(serviceContext, attachment.getId());
            if (serviceContext.getErrorCollection().hasAnyErrors()) {
                throw new IllegalStateException(String.join(" ", serviceContext.getErrorCollection().getErrorMessages()));
            }
        });
    }

    /**
     * Boolean.parseBoolean turns a missing key into false and accepts "true" in any case. True
     * selects every attachment including document revisions. False leaves out the document
     * revisions.
     */
    public List<String> getAttachmentNamesFiltered(Map args, SmartCategory smartCategory, String userName) {
        boolean areRevisionsAsDistinctAttaches =
                Boolean.parseBoolean((String) args.get("revisionsAsDistinctAttaches"));

        List<Attachment> realAttachments = areRevisionsAsDistinctAttaches ?
                smartCategory.getAllAttachments() : smartCategory.getAttachmentsWithoutDocRevisions();

        // Temp names come first, then the names of real attachments. A regex filter keeps this
        // order, and a keyword filter regroups the names by keyword.
        List<String> categoryAttachmentNames = Stream.concat(
                smartCategory.getUserTmpAttachments(userName).stream(),
                AttachmentUtil.getNamesFromAttachments(realAttachments).stream())
                .collect(Collectors.toList());

        return getAttachmentNamesFiltered(args, categoryAttachmentNames);
    }

    /**
     * Filters only when both the filter type and the value are non-blank, and the type is exactly
     * "keywords" or "regex". Otherwise the input list itself is returned. For example, the value
     * "Pdf, scan" keeps the names containing "pdf" or "scan", whatever their case.
     */
    public List<String> getAttachmentNamesFiltered(Map args, List<String> attachmentNames) {
        String filter = WorkflowConfigPageConstants.getFilterType(args);
        String filterValue = WorkflowConfigPageConstants.getFilterValue(args);

        if (!StringUtils.isBlank(filter) && !StringUtils.isBlank(filterValue)) {
            if (filter.equals(WorkflowConfigPageConstants.KEYWORDS)) {
                return getAttachmentsNamesFilteredByKeywords(filterValue, attachmentNames);
            } else if (filter.equals(WorkflowConfigPageConstants.REGEX)) {
                return getAttachmentsNamesFilteredByRegexp(filterValue, attachmentNames);
            }
        }
        return attachmentNames;
    }


    /**
     * Plain attachments are copied into a new list so the document attachments can be appended to
     * it. Matched documents are reduced to their last revision before the append.
     */
    private List<Attachment> getAttachmentsFilteredForSendFromSmartCategory(SmartCategory smartCategory, Map args) {
        List<Attachment> attachments = new LinkedList<>(getAttachmentsFiltered(args, smartCategory.getAttachments()));
        List<Attachment> attachmentsFromDocs = getDocumentAttachmentsFiltered(args, smartCategory.getDocuments());

        filterOldDocumentRevisions(attachmentsFromDocs, smartCategory.getDocuments());
        attachments.addAll(attachmentsFromDocs);

        return attachments;
    }

    /**
     * Skips work when source and target have the same id. Otherwise it moves the filtered plain
     * and document attachments by id in one call, then moves the filtered temp files by name.
     * Nothing happens if the issue has no smart data for the source category.
     */
    private void moveBetweenCategories(@Nonnull Category sourceCategory,
                                       @Nonnull Category targetCategory,
                                       boolean moveLastDocumentRevision,
                                       Map args,
                                       Issue issue,
                                       ApplicationUser user) {

        // When the source name is empty, every scheme category is passed in, and this check keeps
        // the target from being moved into itself.
        if (sourceCategory.getId().equals(targetCategory.getId())) {
            return;
        }

        Long issueId = issue.getId();
        SmartAttachmentData smartAttachmentData = issueAttachmentService.getSmartAttachmentData(issue, user);
        smartAttachmentData.getSmartCategory(sourceCategory.getId())
                .ifPresent(sourceSmartCategory -> {
                    Collection<Long> attachmentIdsForMove = getAttachmentIdsFilteredForMove(sourceSmartCategory, args);
                    Collection<Long> documentAttachmentIdsForMove =
                            getDocumentAttachmentIdsFilteredForMove(sourceSmartCategory, args, moveLastDocumentRevision);

                    // Runs before the move, so the document manager receives the ids of the last
                    // revisions while they still sit in the source.
                    if (moveLastDocumentRevision) {
                        documentManager.removeRevisions(documentAttachmentIdsForMove);
                    }

                    attachmentIdsForMove.addAll(documentAttachmentIdsForMove);
                    smartAttachmentManager.moveAttachmentIdsToCategory(issue, targetCategory, attachmentIdsForMove, user);

                    // Unlike the delete action, which handles only the current user's temp files,
                    // the move takes the temp files of all users.
                    if (sourceSmartCategory.isTmpFilesPresent()) {
                        List<String> tmpAttachments = sourceSmartCategory.getTmpAttachmentNamesForAllUsers();
                        tmpAttachments = getAttachmentNamesFiltered(args, tmpAttachments);
                        smartAttachmentManager.moveTempAttachmentsToCategoryByNames(issueId,
                                sourceCategory.getId(),
                                targetCategory.getId(),
                                tmpAttachments,
                                user);
                    }
                });
    }

    /**
     * Edits the list in place. For each document whose last revision was matched, it removes all
     * of that document's revisions and appends the last one. Example: matched [r1, r3, s1], where
     * r1 to r3 belong to a document whose last revision is r3, becomes [s1, r3].
     */
    private void filterOldDocumentRevisions(List<Attachment> attachmentsFromDocs,
                                            List<SmartCategoryDocument> documents) {
        documents.stream()
                .filter(document ->
                        document.isLastAttachmentPresent() &&
                                attachmentsFromDocs.contains(document.getLastAttachment()))
                .forEach(document -> {
                    attachmentsFromDocs.removeAll(document.getAttachments());
                    attachmentsFromDocs.add(document.getLastAttachment());
                });
    }

    /**
     * Returns early when the category has no temp files. Only temp files of the acting user,
     * resolved through SmartUserUtil, are removed.
     */
    private void removeTempAttachmentNames(SmartCategory smartCategory, Map args, Issue issue, ApplicationUser user) {
        if (!smartCategory.isTmpFilesPresent()) {
            return;
        }

        Integer categoryId = smartCategory.getCategoryId();
        String userName = SmartUserUtil.getUserName(user);
        List<String> userTmpAttachments = smartCategory.getUserTmpAttachments(userName);
        userTmpAttachments = getAttachmentNamesFiltered(args, userTmpAttachments);
        smartAttachmentManager.removeTempAttachmentByNames(issue.getId(), categoryId, userTmpAttachments, user);
    }

    private Collection<Long> getAttachmentIdsFilteredForMove(SmartCategory smartCategory, Map args) {
        return AttachmentUtil.getIdsFromAttachments(getAttachmentsFiltered(args, smartCategory.getAttachments()));
    }

    private Collection<Long> getDocumentAttachmentIdsFilteredForMove(SmartCategory smartCategory,
                                                                     Map args,
                                                                     boolean moveLastDocumentRevision) {
        return AttachmentUtil.getIdsFromAttachments(getDocumentAttachmentsFilteredForMove(args,
                smartCategory.getDocuments(),
                moveLastDocumentRevision));
    }

    /**
     * Applies the same rule as the name filter: both settings must be non-blank and the type must
     * be known, or the input list is returned as is.
     */
    private List<Attachment> getAttachmentsFiltered(Map args, List<Attachment> attachments) {
        String filter = WorkflowConfigPageConstants.getFilterType(args);
        String filterValue = WorkflowConfigPageConstants.getFilterValue(args);

        if (!StringUtils.isBlank(filter) && !StringUtils.isBlank(filterValue)) {
            if (filter.equals(WorkflowConfigPageConstants.KEYWORDS)) {
                return getAttachmentsFilteredByKeywords(filterValue, attachments);
            } else if (filter.equals(WorkflowConfigPageConstants.REGEX)) {
                return getAttachmentsFilteredByRegexp(filterValue, attachments);
            }
        }
        return attachments;
    }

    /**
     * Only the value is checked for blankness here. An empty or unknown type falls through, so
     * every document is taken. moveLastDocumentRevision picks one last revision per document;
     * otherwise every revision is taken.
     */
    private List<Attachment> getDocumentAttachmentsFilteredForMove(Map args,
                                                                   List<SmartCategoryDocument> documents,
                                                                   boolean moveLastDocumentRevision) {
        String filter = WorkflowConfigPageConstants.getFilterType(args);
        String filterValue = WorkflowConfigPageConstants.getFilterValue(args);

        if (!org.apache.commons.lang3.StringUtils.isBlank(filterValue)) {
            if (filter.equals(WorkflowConfigPageConstants.KEYWORDS)) {
                return getDocumentAttachmentsFilteredByKeywordsForMove(filterValue, moveLastDocumentRevision, documents);
            } else if (filter.equals(WorkflowConfigPageConstants.REGEX)) {
                return getDocumentAttachmentsFilteredByRegexpForMove(filterValue, moveLastDocumentRevision, documents);
            }
        }
        return moveLastDocumentRevision ? getLastAttachmentRevisionsFromSmartCategoryDocuments(documents) :
                getAttachmentRevisionsFromSmartCategoryDocuments(documents);
    }

    /**
     * Returns one entry per document, in document order.
     */
    public List<Attachment> getLastAttachmentRevisionsFromSmartCategoryDocuments(List<SmartCategoryDocument> documents) {
        return documents.stream()
                .map(SmartCategoryDocument::getLastAttachment)
                .collect(Collectors.toList());
    }

    /**
     * Flattens the revisions of all documents, keeping document order and then revision order
     * within each document.
     */
    public List<Attachment> getAttachmentRevisionsFromSmartCategoryDocuments(List<SmartCategoryDocument> documents) {
        return documents.stream()
                .flatMap(document -> document.getAttachments().stream())
                .collect(Collectors.toList());
    }

    /**
     * Outside the move action, a matching document always contributes all of its revisions.
     */
    private List<Attachment> getDocumentAttachmentsFiltered(Map args, List<SmartCategoryDocument> documents) {
        String filter = WorkflowConfigPageConstants.getFilterType(args);
        String filterValue = WorkflowConfigPageConstants.getFilterValue(args);

        if (!org.apache.commons.lang3.StringUtils.isBlank(filterValue)) {
            if (filter.equals(WorkflowConfigPageConstants.KEYWORDS)) {
                return getDocumentAttachmentsFilteredByKeywords(filterValue, documents);
            } else if (filter.equals(WorkflowConfigPageConstants.REGEX)) {
                return getDocumentAttachmentsFilteredByRegexp(filterValue, documents);
            }
        }
        return getAttachmentRevisionsFromSmartCategoryDocuments(documents);
    }

    private List<Attachment> getDocumentAttachmentsFilteredByKeywordsForMove(String filterValue,
                                                                             boolean moveLastDocumentRevision,
                                                                             List<SmartCategoryDocument> documents) {
        LinkedList<SmartCategoryDocument> filteredDocuments = new LinkedList<>();
        // The copy is drained by the filter, which keeps the caller's document list unchanged.
        LinkedList<SmartCategoryDocument> sourceDocuments = new LinkedList<>(documents);

        filterDocumentsByKeyWords(filterValue, filteredDocuments, sourceDocuments);

        return moveLastDocumentRevision ?
                getLastAttachmentRevisionsFromSmartCategoryDocuments(filteredDocuments) :
                getAttachmentRevisionsFromSmartCategoryDocuments(filteredDocuments);
    }


    private List<Attachment> getDocumentAttachmentsFilteredByKeywords(String filterValue,
                                                                      List<SmartCategoryDocument> documents) {
        LinkedList<SmartCategoryDocument> filteredDocuments = new LinkedList<>();
        LinkedList<SmartCategoryDocument> sourceDocuments = new LinkedList<>(documents);

        filterDocumentsByKeyWords(filterValue, filteredDocuments, sourceDocuments);

        return getAttachmentRevisionsFromSmartCategoryDocuments(filteredDocuments);

    }

    private List<Attachment> getDocumentAttachmentsFilteredByRegexpForMove(String regex,
                                                                           boolean moveLastDocumentRevision,
                                                                           List<SmartCategoryDocument> documents) {
        LinkedList<SmartCategoryDocument> filteredDocuments = new LinkedList<>();
        LinkedList<SmartCategoryDocument> sourceDocuments = new LinkedList<>(documents);

        filterDocumentByRegexp(filteredDocuments, regex, sourceDocuments);

        return moveLastDocumentRevision ?
                getLastAttachmentRevisionsFromSmartCategoryDocuments(filteredDocuments) :
                getAttachmentRevisionsFromSmartCategoryDocuments(filteredDocuments);

    }

    private List<Attachment> getDocumentAttachmentsFilteredByRegexp(String regex,
                                                                    List<SmartCategoryDocument> documents) {
        LinkedList<SmartCategoryDocument> filteredDocuments = new LinkedList<>();
        LinkedList<SmartCategoryDocument> sourceDocuments = new LinkedList<>(documents);

        filterDocumentByRegexp(filteredDocuments, regex, sourceDocuments);

        return getAttachmentRevisionsFromSmartCategoryDocuments(filteredDocuments);
    }

    /**
     * For each keyword in turn, moves the documents it covers from source to result, so no
     * document is added twice. For example, keywords "spec, plan" over view names [Plan A, Spec B]
     * give [Spec B, Plan A].
     */
    private void filterDocumentsByKeyWords(String filterValue,
                                           LinkedList<SmartCategoryDocument> filteredDocuments,
                                           LinkedList<SmartCategoryDocument> sourceDocuments) {
        splitKeywordsAndConsumeEach(filterValue, keyword -> {
            Iterator<SmartCategoryDocument> iterator = sourceDocuments.iterator();
            while (iterator.hasNext()) {
                SmartCategoryDocument document = iterator.next();
                if (isDocumentCoveredByKeyword(document, keyword)) {
                    filteredDocuments.add(document);
                    iterator.remove();
                }
            }
        });
    }

    /**
     * Keeps the original order in a single pass. find() accepts a match anywhere in the text. An
     * invalid regex makes Pattern.compile throw PatternSyntaxException.
     */
    private void filterDocumentByRegexp(LinkedList<SmartCategoryDocument> filteredDocuments,
                                        String regex,
                                        LinkedList<SmartCategoryDocument> sourceDocuments) {
        Pattern pattern = Pattern.compile(regex);
        Iterator<SmartCategoryDocument> iterator = sourceDocuments.iterator();
        while (iterator.hasNext()) {
            SmartCategoryDocument document = iterator.next();
            if (isDocumentCoveredByRegex(document, pattern)) {
                filteredDocuments.add(document);
                iterator.remove();
            }
        }
    }

    /**
     * Keywords arrive already lowercased, and the name is lowercased here, so matching ignores
     * case. Regex filtering, by contrast, is case-sensitive unless the pattern sets its own flags.
     */
    private List<String> getAttachmentsNamesFilteredByKeywords(String filterValue, List<String> attachmentNames) {
        LinkedList<String> filteredAttachmentNames = new LinkedList<>();
        LinkedList<String> sourceAttachmentNames = new LinkedList<>(attachmentNames);

        splitKeywordsAndConsumeEach(filterValue, keyword -> {
            Iterator<String> i = sourceAttachmentNames.iterator();
            while (i.hasNext()) {
                String attachmentName = i.next();
                if (attachmentName.toLowerCase().contains(keyword)) {
                    filteredAttachmentNames.add(attachmentName);
                    i.remove();
                }
            }
        });
        return filteredAttachmentNames;
    }

    /**
     * Keeps each name in which the pattern is found anywhere, preserving the input order.
     */
    private List<String> getAttachmentsNamesFilteredByRegexp(String regex, List<String> attachmentNames) {
        Pattern pattern = Pattern.compile(regex);
        return attachmentNames.stream()
                .filter(name -> pattern.matcher(name).find())
                .collect(Collectors.toList());
    }

    private List<Attachment> getAttachmentsFilteredByRegexp(String regex, List<Attachment> attachments) {
        Pattern pattern = Pattern.compile(regex);
        return attachments.stream()
                .filter(attachment -> pattern.matcher(attachment.getFilename()).find())
                .collect(Collectors.toList());
    }

    /**
     * Works like the name variant, but tests each attachment's file name. Results are grouped by
     * the first keyword each file matched.
     */
    private List<Attachment> getAttachmentsFilteredByKeywords(String filterValue, List<Attachment> attachments) {
        LinkedList<Attachment> filteredAttachments = new LinkedList<>();
        LinkedList<Attachment> sourceAttachments = new LinkedList<>(attachments);

        splitKeywordsAndConsumeEach(filterValue, keyword -> {
            Iterator<Attachment> i = sourceAttachments.iterator();
            while (i.hasNext()) {
                Attachment attachment = i.next();
                if (attachment.getFilename().toLowerCase().contains(keyword)) {
                    filteredAttachments.add(attachment);
                    i.remove();
                }
            }
        });
        return filteredAttachments;
    }

    /**
     * A document is covered when its view name, or the file name of any of its revisions, contains
     * the keyword.
     */
    private boolean isDocumentCoveredByKeyword(SmartCategoryDocument document, String keyword) {
        return isDocumentViewNameCoveredByKeyword(document, keyword) || document.getAttachments().stream()
                .anyMatch(attachment -> attachment.getFilename().toLowerCase().contains(keyword));
    }

    private boolean isDocumentCoveredByRegex(SmartCategoryDocument document, Pattern pattern) {
        return isDocumentViewNameCoveredByRegex(document, pattern) || document.getAttachments().stream()
                .anyMatch(attachment -> pattern.matcher(attachment.getFilename()).find());
    }

    private boolean isDocumentViewNameCoveredByKeyword(SmartCategoryDocument document, String keyword) {
        return document.getViewName().toLowerCase().contains(keyword);
    }

    private boolean isDocumentViewNameCoveredByRegex(SmartCategoryDocument document, Pattern pattern) {
        return pattern.matcher(document.getViewName()).find();
    }

    /**
     * Trims entries and drops empty ones. Collecting to a set removes duplicates but gives no
     * defined order.
     */
    private Collection<String> splitCategoryNames(String commaDelimitedCategoryNames) {
        return Stream.of(commaDelimitedCategoryNames.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
    }

    /**
     * Lowercases the whole string before splitting. For example, "PDF, ,Scan" yields "pdf" and
     * then "scan", in their written order.
     */
    private void splitKeywordsAndConsumeEach(String commaDelimitedKeywords, Consumer<String> keywordConsumer) {
        Stream.of(commaDelimitedKeywords.toLowerCase().split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .forEach(keywordConsumer);
    }

    /**
     * Compares names ignoring case. If several categories match, findAny may return any of them.
     */
    private Optional<Category> findCategoryByName(Collection<Category> categories, String name) {
        return categories.stream()
                .filter(category -> category.getName().equalsIgnoreCase(name))
                .findAny();
    }
}
