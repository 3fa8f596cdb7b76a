/*
 * Holds one scheme row together with its settings, categories and project ids so they can be
 * passed around as one unit, and indexes the categories by entity id.
 */
package com.norvonex.jira.attachcategory.scheme.dao;

import com.norvonex.jira.attachcategory.scheme.dao.entity.AOCategory;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AOScheme;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AOSchemeSettings;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Entity;

class AOSchemeContext {

    AOScheme scheme;
    AOSchemeSettings settings;
    /**
     * The empty defaults mean a context without loaded categories or projects yields empty results
     * rather than null.
     */
    List<AOCategory> categories = Collections.emptyList();
    List<Long> projectIds = Collections.emptyList();

    AOSchemeContext(AOScheme scheme) {
        this.scheme = scheme;
    }

    int getSchemeId() {
        return scheme.getID();
    }

    Map<Integer, AOCategory> getAOCategoryById() {
        return categories
                .stream()
                .collect(Collectors.toMap(Entity::getID, aoCategory -> aoCategory));
    }

}
