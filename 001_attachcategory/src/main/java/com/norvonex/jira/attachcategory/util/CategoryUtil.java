package com.norvonex.jira.attachcategory.util;

import com.norvonex.jira.attachcategory.project.entity.Category;
import com.norvonex.jira.attachcategory.project.entity.ProjectConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Helpers for the categories of the per-project configuration (project.entity model).
 * Every project configuration holds the default category with id 0, which takes all attachments
 * that are in no other category.
 */
public final class CategoryUtil {

    private static final int DEFAULT_CATEGORY_ID = 0;
    private static final String DEFAULT_CATEGORY_NAME = "Uncategorized";

    private static final String CATEGORY_NAME_SEPARATOR = ",";

    private CategoryUtil() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * @param categories the categories of a project
     * @param name       a category name
     * @return the category with that name, ignoring case and surrounding blanks
     */
    public static Optional<Category> findCategoryByName(List<Category> categories, String name) {
        String searchedName = name.trim();
        return categories.stream()
                .filter(category -> category.getName() != null
                        && category.getName().trim().equalsIgnoreCase(searchedName))
                .findFirst();
    }

    public static boolean isContainDefaultCategoryId(List<Integer> categoryIds) {
        return categoryIds.contains(DEFAULT_CATEGORY_ID);
    }

    public static Optional<Category> getDefCategory(List<Category> categories) {
        return categories.stream()
                .filter(category -> Objects.equals(category.getId(), DEFAULT_CATEGORY_ID))
                .findFirst();
    }

    /**
     * @return a new, empty default category: no restrictions, first position
     */
    public static Category createDefaultCategory() {
        return new Category(DEFAULT_CATEGORY_ID, DEFAULT_CATEGORY_NAME, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), 0);
    }

    /**
     * @return the configuration of a project that has none yet: only the default category
     */
    public static ProjectConfig makeNewProjectConfig() {
        List<Category> categories = new ArrayList<>();
        categories.add(createDefaultCategory());

        ProjectConfig projectConfig = new ProjectConfig();
        projectConfig.setCategories(categories);
        return projectConfig;
    }

    /**
     * @param separatedByCommasCategoryNames category names separated by commas, e.g. a workflow validator argument
     * @return the names, trimmed, without empty ones and duplicates; empty for null
     */
    public static Collection<String> separateCategoryNames(@Nullable String separatedByCommasCategoryNames) {
        if (separatedByCommasCategoryNames == null) {
            return new ArrayList<>();
        }
        return Stream.of(separatedByCommasCategoryNames.split(CATEGORY_NAME_SEPARATOR))
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * @param categoryNames category names
     * @return the names joined for a message, e.g. "Contracts, Invoices"
     */
    public static String convertCategoryNamesToSeparatedByCommasString(Collection<String> categoryNames) {
        return String.join(CATEGORY_NAME_SEPARATOR + " ", categoryNames);
    }
}
