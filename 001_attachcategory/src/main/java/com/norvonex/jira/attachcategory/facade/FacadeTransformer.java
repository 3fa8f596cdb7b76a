/*
 * Converts between the plugin's storage-side scheme DTOs and entities, the issue-level attachment
 * data, and the mutable facade objects. The read path runs from toScheme through toConfigCategory,
 * which builds each category's access restrictions and auto-distribution rule. The write path runs
 * the other way, from toSchemeEntity through toCategoryEntity, and reduces each Jira object to an
 * identifier: issue type ids, field ids, role ids, group names and user keys. Issue content
 * follows a separate path, from toAttachmentCategories to documents and flattened temp
 * attachments. The class holds no fields, so its methods can be called in any order and from any
 * thread.
 */
package com.norvonex.jira.attachcategory.facade;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.entity.SmartAttachmentData;
import com.norvonex.jira.attachcategory.entity.SmartCategory;
import com.norvonex.jira.attachcategory.entity.SmartCategoryDocument;
import com.norvonex.jira.attachcategory.facade.entity.config.AccessRestrictions;
import com.norvonex.jira.attachcategory.facade.entity.config.AccessRestrictionsImpl;
import com.norvonex.jira.attachcategory.facade.entity.config.AutoDistribution;
import com.norvonex.jira.attachcategory.facade.entity.config.AutoDistributionImpl;
import com.norvonex.jira.attachcategory.facade.entity.config.AutoDistributionType;
import com.norvonex.jira.attachcategory.facade.entity.config.CategoryConfig;
import com.norvonex.jira.attachcategory.facade.entity.config.CategoryConfigImpl;
import com.norvonex.jira.attachcategory.facade.entity.config.Scheme;
import com.norvonex.jira.attachcategory.facade.entity.config.SchemeImpl;
import com.norvonex.jira.attachcategory.facade.entity.issue.AttachmentCategories;
import com.norvonex.jira.attachcategory.facade.entity.issue.AttachmentCategoriesImpl;
import com.norvonex.jira.attachcategory.facade.entity.issue.AttachmentCategory;
import com.norvonex.jira.attachcategory.facade.entity.issue.AttachmentCategoryImpl;
import com.norvonex.jira.attachcategory.facade.entity.issue.Document;
import com.norvonex.jira.attachcategory.facade.entity.issue.DocumentImpl;
import com.norvonex.jira.attachcategory.facade.entity.issue.TempAttachment;
import com.norvonex.jira.attachcategory.facade.entity.issue.TempAttachmentImpl;
import com.norvonex.jira.attachcategory.scheme.AutoDistributionRuleType;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AutoDistributionEntity;
import com.norvonex.jira.attachcategory.scheme.dao.entity.CategoryEntity;
import com.norvonex.jira.attachcategory.scheme.dao.entity.RestrictionsEntity;
import com.norvonex.jira.attachcategory.scheme.dao.entity.SchemeEntity;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Restrictions;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Stateless Spring bean, so the single shared instance needs no synchronization.
 */
@Component
class FacadeTransformer {

    /**
     * Keeps the DTO's category order and passes its project list through unchanged.
     */
    Scheme toScheme(com.norvonex.jira.attachcategory.scheme.dto.entity.Scheme scheme) {
        final List<CategoryConfig> categories = scheme.getCategories().stream()
                .map(this::toConfigCategory)
                .collect(Collectors.toList());

        return new SchemeImpl(scheme.getId(), scheme.getName(), scheme.getProjects(), categories);
    }

    /**
     * The caller supplies the user key and timestamp. Only id, name and categories come from the
     * scheme, so its project list is not part of the built entity.
     */
    SchemeEntity toSchemeEntity(Scheme scheme, String userKey, long lastModified) {
        return SchemeEntity.builder()
                .id(scheme.getId())
                .name(scheme.getName())
                .lastModifiedUserKey(userKey)
                .lastModifiedTimestamp(lastModified)
                .categories(toCategoryEntities(scheme.getCategories()))
                .build();
    }

    /**
     * Wraps every smart category in order, and an empty category list yields an empty wrapper.
     */
    AttachmentCategories toAttachmentCategories(final SmartAttachmentData smartAttachmentData) {
        final List<AttachmentCategory> attachmentCategories = smartAttachmentData.getSmartCategories().stream()
                .map(this::toAttachmentCategory)
                .collect(Collectors.toList());

        return new AttachmentCategoriesImpl(attachmentCategories);
    }

    /**
     * Passes the attachment list through as is, without filtering or copying it.
     */
    Document toDocument(SmartCategoryDocument document) {
        return new DocumentImpl(document.getDocumentId(), document.getViewName(), document.getAttachments());
    }

    /**
     * Documents and temp attachments are converted first, then handed to the constructor together
     * with the raw attachment list.
     */
    private AttachmentCategory toAttachmentCategory(SmartCategory smartCategory) {
        final List<Document> documents = toDocuments(smartCategory.getDocuments());
        final List<TempAttachment> tempAttachments = toTempAttachments(smartCategory.getTmpAttachmentNamesByUserName());

        return new AttachmentCategoryImpl(
                smartCategory.getCategoryId(),
                smartCategory.getCategoryName(),
                smartCategory.isDefaultCategory(),
                documents,
                smartCategory.getAttachments(),
                tempAttachments);
    }

    /**
     * Produces one TempAttachment per attachment name, keyed by its owner. For example, {"u1":
     * ["a.txt", "b.txt"], "u2": ["c.pdf"]} gives three entries. A user mapped to an empty list
     * contributes none. The order across users follows the map's iteration order.
     */
    private List<TempAttachment> toTempAttachments(Map<String, List<String>> tmpAttachmentNamesByUserName) {
        return tmpAttachmentNamesByUserName.entrySet().stream()
                .flatMap(entry -> entry.getValue().stream()
                        .map(attachmentName -> new TempAttachmentImpl(
                                entry.getKey(),
                                attachmentName
                        ))
                ).collect(Collectors.toList());
    }

    private List<Document> toDocuments(List<SmartCategoryDocument> documents) {
        return documents.stream()
                .map(this::toDocument)
                .collect(Collectors.toList());
    }

    /**
     * The DTO id is narrowed with intValue(), so ids are expected to fit in an int. A larger value
     * keeps only its low 32 bits.
     */
    private CategoryConfig toConfigCategory(Category category) {
        final AccessRestrictions accessRestrictions = toAccessRestrictions(category.getRestrictions());
        final AutoDistribution autoDistribution = getAutoDistribution(category);
        return new CategoryConfigImpl(
                category.getId().intValue(), category.isDefaultCategory(), category.getName(), category.getIssueTypes(), accessRestrictions, autoDistribution
        );
    }

    private AccessRestrictions toAccessRestrictions(Restrictions restrictions) {
        return new AccessRestrictionsImpl(restrictions.getGroups(), restrictions.getFields(), restrictions.getUsers(), restrictions.getProjectRoles());
    }

    // Falls back to an empty name pattern when the category has no auto distribution rule
    private AutoDistribution getAutoDistribution(Category category) {
        return category.getAutoDistribution()
                .map(autoDistribution -> {
                    // The type id is narrowed to int before lookup. Only 0 maps to NAME_PATTERN,
                    // and any other id becomes REGEXP.
                    AutoDistributionType type = AutoDistributionType.getAutoDistributionType(autoDistribution.getType().getId().intValue());
                    return new AutoDistributionImpl(type, autoDistribution.getValue());
                })
                .orElseGet(() -> new AutoDistributionImpl(AutoDistributionType.NAME_PATTERN, ""));
    }

    private List<CategoryEntity> toCategoryEntities(List<CategoryConfig> categories) {
        return categories.stream()
                .map(this::toCategoryEntity)
                .collect(Collectors.toList());
    }

    /**
     * Issue type ids are Jira strings parsed with Long.valueOf. A non-numeric id throws
     * NumberFormatException and aborts the whole scheme conversion.
     */
    private CategoryEntity toCategoryEntity(CategoryConfig categoryConfig) {
        final List<Long> issueTypeIds = categoryConfig.getIssueTypes().stream()
                .map(IssueConstant::getId)
                .map(Long::valueOf)
                .collect(Collectors.toList());

        return CategoryEntity.builder()
                .id(categoryConfig.getId())
                .name(categoryConfig.getName())
                .defaultCategory(categoryConfig.isDefault())
                .issueTypeIds(issueTypeIds)
                .restrictions(toRestrictionEntity(categoryConfig.getAccessRestrictions()))
                .autoDistribution(toAutoDistributionEntity(categoryConfig.getAutoDistribution()))
                .build();
    }

    /**
     * Stores only identifiers, not the Jira objects. Every list must be non-null, because each one
     * is streamed without a check.
     */
    private RestrictionsEntity toRestrictionEntity(AccessRestrictions restrictions) {
        final List<String> fieldIds = restrictions.getFields().stream()
                .map(Field::getId)
                .collect(Collectors.toList());
        final List<Long> projectRoleIds = restrictions.getProjectRoles().stream()
                .map(ProjectRole::getId)
                .collect(Collectors.toList());
        final List<String> groupNames = restrictions.getGroups().stream()
                .map(Group::getName)
                .collect(Collectors.toList());
        final List<String> userKeys = restrictions.getUsers().stream()
                .map(ApplicationUser::getKey)
                .collect(Collectors.toList());

        return RestrictionsEntity.builder()
                .fieldIds(fieldIds)
                .projectRoleIds(projectRoleIds)
                .groupNames(groupNames)
                .userKeys(userKeys)
                .build();
    }

    /**
     * Stores the rule by the facade type's numeric id, the same id the read side passes back to
     * AutoDistributionType.getAutoDistributionType.
     */
    private AutoDistributionEntity toAutoDistributionEntity(AutoDistribution autoDistribution) {
        return AutoDistributionEntity.builder()
                .ruleType(AutoDistributionRuleType.getAutoDistributionRuleType(autoDistribution.getType().getId()))
                .value(autoDistribution.getValue())
                .build();
    }
}
