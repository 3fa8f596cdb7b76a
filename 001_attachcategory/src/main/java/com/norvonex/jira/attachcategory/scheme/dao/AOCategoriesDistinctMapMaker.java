/*
 * Groups streamed category rows into a map from scheme id to that scheme's categories, closing
 * each group when the scheme id changes. Rows must arrive ordered by scheme id, and getResult must
 * be called after streaming so that the last group is stored.
 */
package com.norvonex.jira.attachcategory.scheme.dao;

import com.norvonex.jira.attachcategory.scheme.dao.entity.AOCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.EntityStreamCallback;

class AOCategoriesDistinctMapMaker implements EntityStreamCallback<AOCategory, Integer> {

    private Map<Integer, List<AOCategory>> map = new HashMap<>();
    /**
     * 0 marks that no group has started yet, so the first flush stores nothing.
     */
    private int currentSchemeId = 0;
    private Collection<AOCategory> aoCategories = null;

    @Override
    public void onRowRead(AOCategory aoCategory) {
        if (aoCategory.getSchemeId() != currentSchemeId) {
            flush();
            currentSchemeId = aoCategory.getSchemeId();
            aoCategories = new ArrayList<>();
        }
        aoCategories.add(aoCategory);
    }

    private void flush() {
        if (currentSchemeId != 0) {
            map.put(currentSchemeId, new ArrayList<>(aoCategories));
        }
    }

    public Map<Integer, List<AOCategory>> getResult() {
        flush();
        return map;
    }
}
