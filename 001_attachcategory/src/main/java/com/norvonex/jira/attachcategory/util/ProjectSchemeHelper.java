package com.norvonex.jira.attachcategory.util;

import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.scheme.dto.entity.ProjectScheme;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public final class ProjectSchemeHelper {

    private ProjectSchemeHelper() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * @param projectScheme the scheme of a project, with the categories the user may see
     * @return a lookup of the scheme's categories by category id (empty for an unknown or null id)
     */
    public static Function<Integer, Optional<Category>> getCategoryById(ProjectScheme projectScheme) {
        return categoryId -> projectScheme.getCategories()
                .stream()
                .filter(category -> Objects.equals(category.getId(), categoryId))
                .findFirst();
    }
}
