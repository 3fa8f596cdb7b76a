/*
 * Checks that a scheme has exactly one default category and that this category has no issue-type
 * ids set. A missing or repeated default throws SchemeException, and issue types throw
 * CategoryException. The three checks run in a fixed order on the defaults filtered from the
 * scheme's categories.
 */
package com.norvonex.jira.attachcategory.scheme.controller;

import com.norvonex.jira.attachcategory.scheme.dao.entity.CategoryEntity;
import com.norvonex.jira.attachcategory.scheme.dao.entity.SchemeEntity;

import java.util.List;
import java.util.stream.Collectors;

public class SchemeCategoryValidator {

    public static void validate(SchemeEntity scheme) throws SchemeException, CategoryException {
        List<CategoryEntity> defaultCategories = findDefaultCategories(scheme);

        // Order matters: this existence check guarantees a non-empty list before the issue-type
        // check reads element 0.
        validateDefaultCategoryOnExistence(defaultCategories);
        validateDefaultCategoryCount(defaultCategories);
        validateDefaultCategoryIssueTypes(defaultCategories);
    }

    private static void validateDefaultCategoryOnExistence(List<CategoryEntity> defaultCategories) {
        if (defaultCategories.isEmpty()) {
            throw new SchemeException("Cannot found a default category for a scheme.");
        }
    }

    private static void validateDefaultCategoryCount(List<CategoryEntity> defaultCategories) {
        if (defaultCategories.size() > 1) {
            throw new SchemeException("A scheme cannot contain few default categories.");
        }
    }

    private static void validateDefaultCategoryIssueTypes(List<CategoryEntity> defaultCategories) {
        CategoryEntity defaultCategory = defaultCategories.get(0);
        if (defaultCategory.getIssueTypeIdsRaw().isPresent()) {
            throw new CategoryException("A default category cannot contain issue types.");
        }
    }

    /**
     * Defaults are the categories whose isDefaultCategory is true; for example, categories A
     * (default), B and C (default) yield two defaults and fail the count check.
     */
    private static List<CategoryEntity> findDefaultCategories(SchemeEntity scheme) {
        return scheme.getCategories().stream()
                .filter(CategoryEntity::isDefaultCategory)
                .collect(Collectors.toList());
    }
}
