/*
 * Groups an issue's attachments into the categories of its project's scheme and changes that
 * grouping: it moves attachments between categories, stores temporary uploads parsed from JSON,
 * and packs chosen attachments into a zip that is added back to the issue. Reads go from
 * getAttachmentById (Jira's current attachments) to getAttachmentsByCategoryId (stored
 * assignments, with leftovers sent to the default category) and then to
 * makeSmartCategoryAttachment, which splits each category into document versions and plain files.
 * Most write paths check permissions through SmartPermissionManager before handing ids to
 * SmartAttachmentManager. Cleanup drops stored ids and document revisions for attachments that are
 * no longer on the issue.
 */
package com.norvonex.jira.attachcategory.attachment;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.util.AttachmentException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.norvonex.jira.attachcategory.ServiceError;
import com.norvonex.jira.attachcategory.ServiceResult;
import com.norvonex.jira.attachcategory.ao.service.UserSettingsService;
import com.norvonex.jira.attachcategory.cache.AttachmentsCache;
import com.norvonex.jira.attachcategory.cache.entity.AttachmentsCacheEntity;
import com.norvonex.jira.attachcategory.document.DocumentManager;
import com.norvonex.jira.attachcategory.document.SmartDocument;
import com.norvonex.jira.attachcategory.entity.CategorizedTempAttachment;
import com.norvonex.jira.attachcategory.entity.Settings;
import com.norvonex.jira.attachcategory.entity.SmartAttachmentData;
import com.norvonex.jira.attachcategory.entity.SmartCategory;
import com.norvonex.jira.attachcategory.entity.SmartCategoryDocument;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.scheme.CategoryFilterService;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Scheme;
import com.norvonex.jira.attachcategory.util.AttachmentUtil;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.codehaus.jackson.type.TypeReference;
import org.ofbiz.core.util.UtilDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IssueAttachmentServiceImpl implements IssueAttachmentService {
    private static final String APPLICATION_ZIP = "application/zip";
    private static Logger log = LoggerFactory.getLogger(IssueAttachmentService.class);

    private final AttachmentManager attachmentManager;
    private final AttachmentArchiveService attachmentArchiveService;

    private final SchemeCategoryManager schemeCategoryManager;

    private final SmartAttachmentManager smartAttachmentManager;

    private final DocumentManager documentManager;

    private final SmartPermissionManager smartPermissionManager;

    private final AttachmentsCache attachmentsCache;

    private final AttachmentService attachmentService;

    private final CategoryFilterService categoryFilterService;

    private final UserSettingsService userSettingsService;

    /**
     * Parses a JSON array into temporary attachments; the serializer is captured in this function
     * and not kept as a field.
     */
    private Function<String, List<CategorizedTempAttachment>> toTempAttachments;

    @Autowired
    public IssueAttachmentServiceImpl(
            @JiraImport AttachmentService attachmentService,
            @ComponentImport AttachmentManager attachmentManager,
            AttachmentsCache attachmentsCache,
            AttachmentArchiveService attachmentArchiveService,
            SchemeCategoryManager schemeCategoryManager,
            SmartAttachmentManager smartAttachmentManager,
            DocumentManager documentManager,
            SmartPermissionManager smartPermissionManager,
            CategoryFilterService categoryFilterService,
            UserSettingsService userSettingsService,
            JsonSerializer jsonSerializer) {
        this.attachmentService = attachmentService;
        this.attachmentManager = attachmentManager;
        this.attachmentsCache = attachmentsCache;
        this.attachmentArchiveService = attachmentArchiveService;
        this.schemeCategoryManager = schemeCategoryManager;
        this.documentManager = documentManager;
        this.smartAttachmentManager = smartAttachmentManager;
        this.smartPermissionManager = smartPermissionManager;
        this.categoryFilterService = categoryFilterService;
        this.userSettingsService = userSettingsService;
        // The anonymous TypeReference subclass keeps the generic element type at runtime, so the
        // items come back as CategorizedTempAttachment and not as plain maps.
        toTempAttachments = s -> jsonSerializer.deserialize(s, new TypeReference<List<CategorizedTempAttachment>>() {
        });
    }

    /**
     * Always return smart attachments without permission checking
     *
     * @param issue attachment getting from that
     * @return smart attachment data
     */
    @Override
    public SmartAttachmentData getSmartAttachmentData(@Nonnull Issue issue) {

        // This overload applies no category filter and no per-user ordering, so every scheme
        // category appears with all of its attachments.
        long projectId = issue.getProjectId();

        return schemeCategoryManager.getSchemeByProjectId(projectId)
                .map(scheme -> {
                    // Attachments are loaded only when the project has a scheme; without one the
                    // result is a fresh empty map.
                    Map<Long, Attachment> issueAttachmentById = getAttachmentById(issue);
                    return new SmartAttachmentData(getSmartCategoryById(issue.getId(), issueAttachmentById, scheme.getCategories()));
                })
                .orElseGet(() -> new SmartAttachmentData(Collections.emptyMap()));
    }

    /**
     * Delegates to the scheme overload and falls back to the shared SmartAttachmentData.EMPTY when
     * the project has no scheme.
     */
    @Override
    public SmartAttachmentData getSmartAttachmentData(@Nonnull Issue issue, @Nonnull ApplicationUser user) {
        long projectId = issue.getProjectId();

        return schemeCategoryManager.getSchemeByProjectId(projectId)
                .map(scheme -> getSmartAttachmentData(scheme, issue, user))
                .orElseGet(() -> SmartAttachmentData.EMPTY);
    }

    @Override
    public SmartAttachmentData getSmartAttachmentData(Scheme scheme, @Nonnull Issue issue, @Nonnull ApplicationUser user) {
        long issueId = issue.getId();

        long issueTypeId = Long.valueOf(issue.getIssueTypeId());
        Project project = issue.getProjectObject();
        Map<Long, Attachment> issueAttachmentById = getAttachmentById(issue);

        // SmartCategory objects are built for every scheme category first, and only the permitted
        // ones are copied out below.
        Map<Integer, SmartCategory> smartCategoryById = getSmartCategoryById(issueId, issueAttachmentById, scheme.getCategories());
        // A LinkedHashMap keeps the scheme's category order, which the unordered map from
        // getSmartCategoryById lacks.
        Map<Integer, SmartCategory> permittedSmartCategoryById = new LinkedHashMap<>();
        // Categories the filter rejects for this issue and user are left out, so their attachments
        // are missing from every lookup made on the returned data.
        scheme.getCategories().stream()
                .filter(categoryFilterService.categoryFilter(issue, user))
                .forEach(category -> {
                    int categoryId = category.getId();
                    permittedSmartCategoryById.put(categoryId, smartCategoryById.get(categoryId));
                });

        // The order is stored per user and per project; with no stored settings the positions list
        // is empty.
        Collection<Integer> positions = userSettingsService
                .getSettings(user.getKey(), project.getId())
                .map(Settings::getCategoriesOrder)
                .orElse(Collections.emptyList());

        return SmartAttachmentData
                .builder()
                .smartCategoryById(permittedSmartCategoryById)
                .positions(positions)
                .build();
    }

    @Override
    public ServiceResult<Boolean> addTempAttachmentsFromJSON(Issue issue, ApplicationUser user, String tempAttachmentsJson) {
        Objects.requireNonNull(issue);
        Objects.requireNonNull(user);
        Objects.requireNonNull(tempAttachmentsJson);

        // An empty string is rejected with the same exception type as a null argument.
        if (tempAttachmentsJson.isEmpty()) {
            throw new NullPointerException("Temp Attachments is empty.");
        }

        // The permission check runs after argument validation, so bad input throws even for a user
        // who lacks edit rights.
        if (!smartPermissionManager.canEditAttachments(issue, user)) {
            return ServiceResult.ERROR(ServiceError.NOT_PERMITTED);
        }

        // If the deserializer returns null, Optional.map yields empty and an empty list is passed
        // on.
        List<CategorizedTempAttachment> tempAttachments = Optional
                .of(tempAttachmentsJson)
                .map(toTempAttachments)
                .orElse(Collections.emptyList());

        smartAttachmentManager.addTempAttachments(issue, user, tempAttachments);

        return ServiceResult.SUCCESS(Boolean.TRUE);
    }

    @Override
    public ServiceResult<Boolean> addTempAttachmentsFromJSONToCache(
            Project project,
            Long issueTypeId,
            ApplicationUser user,
            String issueSummary,
            String tempAttachmentsJson) {

        // No Issue is involved here; the parsed entries are stored in the cache under the project
        // id and the issue summary.
        Objects.requireNonNull(project);
        Objects.requireNonNull(issueTypeId);
        Objects.requireNonNull(user);
        Objects.requireNonNull(issueSummary);
        Objects.requireNonNull(tempAttachmentsJson);

        if (tempAttachmentsJson.isEmpty()) {
            throw new NullPointerException("Temp Attachments is empty.");
        }

        // Only categories that this user can use for the given project and issue type count as
        // targets.
        List<Category> categories = schemeCategoryManager.getSchemeCategories(project, issueTypeId, user);
        Collection<Integer> availableCategoryIds = categories.stream().map(Category::getId).collect(Collectors.toSet());

        // Temporary attachments aimed at any other category are dropped without an error; for
        // example, with categories {1, 2}, items for categories 1 and 3 leave only the item for 1.
        Predicate<CategorizedTempAttachment> isAvailableCategory = tempAttachment -> availableCategoryIds.contains(tempAttachment.getCategoryId());

        // A list that the filter empties is still wrapped and cached; nothing is cached only when
        // deserialization returns null, and success is reported in both cases.
        Optional.of(tempAttachmentsJson)
                .map(toTempAttachments)
                .map(l -> l.stream().filter(isAvailableCategory).collect(Collectors.toList()))
                .map(AttachmentsCacheEntity::new)
                .ifPresent(cacheEntity -> attachmentsCache.addAttachments(project.getId(), issueSummary, cacheEntity));

        return ServiceResult.SUCCESS(Boolean.TRUE);
    }

    @Override
    public ServiceResult<Boolean> moveAttachmentIdsToCategory(Collection<Long> attachmentIds, Integer targetCategoryId, Issue issue, ApplicationUser user) {
        Objects.requireNonNull(attachmentIds);
        Objects.requireNonNull(targetCategoryId);
        Objects.requireNonNull(issue);
        Objects.requireNonNull(user);

        if (!smartPermissionManager.canEditAttachments(issue, user)) {
            return ServiceResult.ERROR(ServiceError.NOT_PERMITTED);
        }

        Long projectId = issue.getProjectId();

        Optional<Scheme> schemeOptional = schemeCategoryManager.getSchemeByProjectId(projectId);
        // Without a scheme there are no categories to move into, so the error names the project
        // id.
        if (!schemeOptional.isPresent()) return ServiceResult.ERROR(ServiceError.SCHEME_NOT_FOUND(projectId));
        Scheme scheme = schemeOptional.get();

        // The permission-filtered view is used, so the target and the moved attachments must come
        // from categories the user can see.
        SmartAttachmentData smartAttachmentData = getSmartAttachmentData(scheme, issue, user);

        // A target id absent from that filtered view, whether unknown or hidden, gives
        // UNKNOWN_CATEGORY.
        return smartAttachmentData.getSmartCategory(targetCategoryId)
                .map(targetCategory -> {

                    // Only the ids that the filtered data resolves to attachments are moved; other
                    // requested ids are dropped without an error.
                    Collection<Long> permittedAttachmentIds = smartAttachmentData.getAttachments(attachmentIds)
                            .stream()
                            .map(Attachment::getId)
                            .collect(Collectors.toList());

                    smartAttachmentManager.moveAttachmentIdsToCategory(
                            issue,
                            targetCategory,
                            permittedAttachmentIds,
                            user);

                    return ServiceResult.<Boolean>SUCCESS(Boolean.TRUE);
                })
                .orElseGet(() -> ServiceResult.ERROR(ServiceError.UNKNOWN_CATEGORY(targetCategoryId)));
    }

    @Override
    public ServiceResult moveAttachmentsAndDocumentsToArchiveInCategory(
            Collection<Long> attachmentIds,
            Collection<Integer> documentIds,
            Integer targetCategoryId,
            String archiveName,
            Issue issue,
            ApplicationUser user) {

        Objects.requireNonNull(archiveName);
        Objects.requireNonNull(documentIds);
        Objects.requireNonNull(targetCategoryId);
        Objects.requireNonNull(archiveName);
        Objects.requireNonNull(issue);
        Objects.requireNonNull(user);

        // An empty name is rejected, since it would leave the zip named just ".zip".
        if (archiveName.isEmpty()) {
            throw new NullPointerException("Archive name is empty.");
        }

        // Duplicate ids are collapsed so that no file is packed twice.
        Collection<Long> uniqueAttachmentIds = new HashSet<>(attachmentIds);
        // Attachments that belong to one of the given documents are placed in a folder named after
        // that document's view name.
        Map<Long, String> viewNameByAttachmentId = getViewNameByAttachmentId(documentIds);

        // The target must be among the categories that the scheme manager returns for this issue
        // and user; otherwise UNKNOWN_CATEGORY is returned.
        List<Category> categories = schemeCategoryManager.getSchemeCategories(issue, user);

        return categories.stream()
                .filter(category -> category.getId().equals(targetCategoryId))
                .findFirst()
                .map(targetCategory -> {

                    SmartAttachmentData smartAttachmentData = getSmartAttachmentData(issue, user);

                    Collection<Attachment> permittedAttachment = smartAttachmentData.getAttachments(uniqueAttachmentIds);
                    Map<Long, SmartCategory> smartCategoryByAttachmentId = smartAttachmentData.getSmartCategoryByAttachmentId(permittedAttachment);
                    // The result is true when all selected attachments share one category or none
                    // are selected; in that case no category folders are made.
                    boolean isOneCategory = new HashSet<>(smartCategoryByAttachmentId.values()).size() < 2;

                    // For example, a.pdf in "Specs" and b.dwg in "Drawings" that is part of a
                    // document viewed as "Rev2" become "Specs/a.pdf" and "Drawings/Rev2/b.dwg" on
                    // a system that uses '/' as the separator.
                    Function<Attachment, String> getCategoryPrefix = attachment -> {
                        if (!isOneCategory) {
                            SmartCategory category = smartCategoryByAttachmentId.get(attachment.getId());
                            // An attachment with no entry in the category map is filed under
                            // "Uncategorized".
                            return (category != null ? category.getCategoryName() : "Uncategorized") + File.separator;
                        }
                        return "";
                    };

                    Function<Attachment, String> getVersionName = attachment -> {
                        String versionName = viewNameByAttachmentId.get(attachment.getId());
                        if (versionName != null) {
                            return versionName + File.separator;
                        }
                        return "";
                    };

                    Function<Attachment, String> getFileName = attachment -> {
                        String categoryPrefix = getCategoryPrefix.apply(attachment);
                        String versionName = getVersionName.apply(attachment);
                        return categoryPrefix + versionName + attachment.getFilename();
                    };

                    // The id is assigned only inside the try block; the catch block returns, which
                    // keeps the variable definitely assigned below.
                    long attachmentId;
                    File zipFile = null;
                    try {
                        zipFile = attachmentArchiveService.createZipArchive(
                                issue.getKey(),
                                permittedAttachment,
                                getFileName);

                        // Jira returns the new attachment's id as a string, which is parsed into a
                        // long.
                        String id = createIssueAttachment(archiveName, issue, user, zipFile);
                        attachmentId = Long.valueOf(id);

                        // The temporary zip is deleted once Jira has stored the attachment, and
                        // the catch block also deletes it on failure; the boolean result of delete
                        // is ignored.
                        zipFile.delete();
                    } catch (Exception e) {
                        // The zip is null when createZipArchive itself threw.
                        if (zipFile != null) {
                            zipFile.delete();
                        }
                        // Any failure stops here, before the archive is recorded or any source
                        // attachment is deleted.
                        return ServiceResult.ERROR(ServiceError.INTERNAL_ERROR(e));
                    }

                    // The new zip attachment is stored under the chosen target category.
                    smartAttachmentManager.addAttachmentId(
                            issue,
                            targetCategory,
                            attachmentId,
                            user
                    );

                    // Source attachments are deleted only where the user has delete permission;
                    // the others stay on the issue as well as inside the zip.
                    for (Attachment attachment : permittedAttachment) {
                        if (smartPermissionManager.canDeleteAttachment(attachment, user)) {
                            attachmentService.delete(
                                    new JiraServiceContextImpl(user),
                                    attachment.getId()
                            );
                        }
                    }
                    // The success value is the id of the new zip attachment, not a Boolean as in
                    // the other operations.
                    return ServiceResult.SUCCESS(attachmentId);

                })
                .orElseGet(() -> ServiceResult.ERROR(ServiceError.UNKNOWN_CATEGORY(targetCategoryId)));
    }

    /**
     * Any AttachmentException reaches the caller's catch block, which removes the temporary file.
     */
    private String createIssueAttachment(String archiveName, Issue issue, ApplicationUser user, File zipFile) throws AttachmentException {
        CreateAttachmentParamsBean createAttachmentParamsBean =
                buildCreateAttachmentParamsBean(archiveName, issue, user, zipFile);
        return attachmentManager.createAttachment(createAttachmentParamsBean).getTo();
    }

    /**
     * The archive name gets ".zip" appended ("report" becomes "report.zip"), the type is
     * application/zip, and the creation time is now.
     */
    private CreateAttachmentParamsBean buildCreateAttachmentParamsBean(String archiveName, Issue issue, ApplicationUser user, File zipFile) {
        return new CreateAttachmentParamsBean(
                zipFile, archiveName + ".zip", APPLICATION_ZIP, user, issue, true,
                false, null, UtilDateTime.nowTimestamp(), true);
    }

    /**
     * Null or empty document ids give an empty map; ids with no matching document are skipped, and
     * if one attachment is in several documents, the last one processed supplies its view name.
     */
    private Map<Long, String> getViewNameByAttachmentId(Collection<Integer> documentIds) {

        Map<Long, String> viewNameByAttachmentId = new HashMap<>();

        if (!isEmptyList(documentIds)) {
            for (Integer documentId : documentIds) {
                documentManager.getSmartDocumentByDocumentId(documentId).ifPresent(document -> {
                    for (Long id : document.getAttachmentIds()) {
                        viewNameByAttachmentId.put(id, document.getViewName());
                    }
                });
            }
        }

        return viewNameByAttachmentId;
    }

    @Override
    public void cleanupInappropriateAttachments(Issue issue) {
        // The default category's stored ids are removed because getAttachmentsByCategoryId puts
        // every attachment without a stored known category into the category flagged as default
        // when it reads.
        schemeCategoryManager.getDefaultCategory(issue).ifPresent(defaultCategory ->
                smartAttachmentManager.removeAttachmentsIdsFromCategory(issue.getId(), defaultCategory));

        // Stored ids that no longer match an attachment on the issue are removed together with
        // their document revisions.
        List<Long> storedIssueAttachmentIds = smartAttachmentManager.getAttachmentIds(issue.getId());
        Collection<Long> deletedAttachmentIds = getDeletedAttachmentIds(issue, storedIssueAttachmentIds);
        smartAttachmentManager.removeAttachmentIds(deletedAttachmentIds);
        documentManager.removeRevisions(deletedAttachmentIds);

        // Temporary attachments for this issue that are out of date are cleared last.
        documentManager.removeNotActualTmpAttachmentsByIssueId(issue);
    }

    /**
     * Category assignments and document revisions are removed together so that neither store
     * points at attachments the other has dropped.
     */
    @Override
    public void removeAttachmentIds(Collection<Long> attachmentIds) {
        smartAttachmentManager.removeAttachmentIds(attachmentIds);
        documentManager.removeRevisions(attachmentIds);
    }

    /**
     * Returns the stored ids missing from Jira's current list; for example, stored [10, 11, 12]
     * with attachments 10 and 12 on the issue gives [11].
     */
    private Collection<Long> getDeletedAttachmentIds(Issue issue, List<Long> attachmentsIds) {
        Map<Long, Attachment> attachmentById = getAttachmentById(issue);
        List<Long> deletedAttachmentIds = new LinkedList<>();
        for (Long attachmentId : attachmentsIds) {
            if (!attachmentById.containsKey(attachmentId)) {
                deletedAttachmentIds.add(attachmentId);
            }
        }
        return deletedAttachmentIds;
    }

    /**
     * Maps each scheme category id to its attachments; for example, attachments 1, 2, 3 with
     * stored {5: [1, 9], 7: [2]}, known categories 5 and 6, and 6 as the default give 5: [1] and
     * 6: [2, 3].
     */
    private Map<Integer, List<Attachment>> getAttachmentsByCategoryId(long issueId, Map<Long, Attachment> attachmentById, List<Category> allCategories) {
        Map<Integer, List<Long>> storedAttachmentIdsByCategoryId = smartAttachmentManager.getStoredAttachmentIdsByCategoryId(issueId);
        Set<Integer> knownCategoryIds = allCategories.stream().map(Category::getId).collect(Collectors.toSet());

        Map<Integer, List<Attachment>> attachmentsByCategoryId = new HashMap<>();

        // Every scheme category starts with an empty list, so lookups by category id in
        // getSmartCategoryById never return null.
        allCategories.forEach(category -> attachmentsByCategoryId.put(category.getId(), new LinkedList<>()));

        // Every attachment starts out as uncategorized and is removed from this list when a known
        // category claims it.
        LinkedList<Attachment> attachmentsWithoutCategory = new LinkedList<>(attachmentById.values());

        storedAttachmentIdsByCategoryId.forEach((categoryId, categoryAttachmentIds) -> {
            // Assignments to categories that are not in the scheme are ignored, which leaves those
            // attachments uncategorized.
            if (knownCategoryIds.contains(categoryId)) {
                // Stored ids with no attachment on the issue are dropped here; an attachment
                // stored under two known categories appears in both lists.
                List<Attachment> categoryAttachments = categoryAttachmentIds.stream()
                        .map(attachmentById::get)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                attachmentsByCategoryId.put(categoryId, categoryAttachments);
                attachmentsWithoutCategory.removeAll(categoryAttachments);
            }
        });

        // Leftover attachments go to the first default category; if the scheme has none, they
        // appear in no category at all.
        allCategories.stream()
                .filter(Category::isDefaultCategory)
                .findFirst()
                .map(Category::getId)
                .ifPresent(defaultCategoryId ->
                        attachmentsByCategoryId.get(defaultCategoryId)
                                .addAll(attachmentsWithoutCategory));

        return attachmentsByCategoryId;
    }

    /**
     * Builds one SmartCategory for each scheme category, including empty ones; the HashMap does
     * not keep the scheme order.
     */
    private Map<Integer, SmartCategory> getSmartCategoryById(Long issueId, Map<Long, Attachment> attachmentById, List<Category> allCategories) {
        Map<Integer, List<Attachment>> attachmentsByCategoryId = getAttachmentsByCategoryId(issueId, attachmentById, allCategories);
        Map<Integer, SmartCategory> smartCategoryById = new HashMap<>();
        allCategories.forEach(category -> {
            Integer categoryId = category.getId();
            List<Attachment> categoryAttachments = attachmentsByCategoryId.get(categoryId);
            SmartCategory smartCategory = makeSmartCategoryAttachment(issueId, categoryAttachments, category);
            smartCategoryById.put(categoryId, smartCategory);
        });

        return smartCategoryById;
    }

    /**
     * An attachment that belongs to a document is shown only under that document and is removed
     * from the category's plain file list.
     */
    private SmartCategory makeSmartCategoryAttachment(Long issueId, List<Attachment> attachments, Category category) {
        int categoryId = category.getId();

        List<SmartCategoryDocument> smartCategoryDocuments = getSmartCategoryDocuments(attachments);

        List<Attachment> documentAttachments = getDocumentAttachments(smartCategoryDocuments);

        List<Attachment> categoryAttachments = new ArrayList<>(attachments);
        categoryAttachments.removeAll(documentAttachments);

        // Temporary attachment names are fetched per issue and category and grouped by user name.
        Map<String, List<String>> tmpAttachmentsByUserName = smartAttachmentManager.getTempAttachmentNamesByUsername(issueId, categoryId);

        return new SmartCategory(
                category.getId(),
                category.getName(),
                category.isDefaultCategory(),
                categoryAttachments,
                tmpAttachmentsByUserName,
                smartCategoryDocuments);
    }

    /**
     * Finds the documents that use any of this category's attachments and gives each one only
     * those of its attachments that are in this category, in the document's own id order.
     */
    private List<SmartCategoryDocument> getSmartCategoryDocuments(List<Attachment> categoryAttachments) {
        Collection<Long> categoryAttachmentIds = AttachmentUtil.getIdsFromAttachments(categoryAttachments);

        List<SmartCategoryDocument> smartCategoryDocuments = new LinkedList<>();
        List<SmartDocument> documents = documentManager.getSmartDocumentsByAttachmentIds(categoryAttachmentIds);

        for (SmartDocument document : documents) {
            List<Attachment> documentAttachments = new LinkedList<>();
            for (Long attachmentId : document.getAttachmentIds()) {
                categoryAttachments
                        .stream()
                        .filter(attachment -> attachment.getId().equals(attachmentId))
                        .findFirst()
                        .ifPresent(documentAttachments::add);
            }
            smartCategoryDocuments.add(new SmartCategoryDocument(document, documentAttachments));
        }
        return smartCategoryDocuments;
    }

    /**
     * Flattens the attachments of all documents into one list, which makeSmartCategoryAttachment
     * subtracts from the plain file list.
     */
    List<Attachment> getDocumentAttachments(List<SmartCategoryDocument> smartCategoryDocuments) {
        return smartCategoryDocuments.stream()
                .flatMap(smartCategoryDocument -> smartCategoryDocument.getAttachments().stream())
                .collect(Collectors.toList());
    }

    /**
     * Indexes the issue's current attachments by id; Collectors.toMap throws IllegalStateException
     * if an id repeats.
     */
    Map<Long, Attachment> getAttachmentById(Issue issue) {
        return attachmentManager.getAttachments(issue).stream()
                .collect(Collectors.toMap(Attachment::getId, a -> a));
    }

    @Override
    public Optional<Integer> getAttachmentCategoryId(@Nonnull Issue issue, long attachmentId) {
        return smartAttachmentManager.getAttachmentCategoryId(issue, attachmentId);
    }

    /**
     * Matches file names exactly and takes the highest id as the latest; for example, two
     * "plan.pdf" files with ids 40 and 57 give 57.
     */
    @Override
    public Optional<Long> getLatestAttachIdByAttachName(Issue issue, String attachmentName) {
        Collection<Attachment> attachments = getAttachmentsByNames(issue, Collections.singletonList(attachmentName));
        if (!attachments.isEmpty()) {
            Attachment lastAttachment = findAttachmentWithMaxId(attachments);
            return Optional.of(lastAttachment.getId());
        }
        return Optional.empty();
    }

    private Collection<Attachment> getAttachmentsByNames(Issue issue, List<String> attachmentNames) {
        Collection<Attachment> attachments = new ArrayList<>();
        for (Attachment attachment : attachmentManager.getAttachments(issue)) {
            if (attachmentNames.contains(attachment.getFilename())) {
                attachments.add(attachment);
            }
        }
        return attachments;
    }

    /**
     * Collections.max throws on an empty collection; the only caller checks for emptiness first.
     */
    private Attachment findAttachmentWithMaxId(Collection<Attachment> attachments) {
        return Collections.max(attachments, Comparator.comparing(Attachment::getId));
    }

    /**
     * A null collection counts as empty.
     */
    private boolean isEmptyList(Collection<Integer> list) {
        return list == null || list.isEmpty();
    }
}
