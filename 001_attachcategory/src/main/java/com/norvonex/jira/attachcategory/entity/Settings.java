/*
 * Holds a collapsed flag per category id and an ordered list of category ids. The setters replace
 * whole containers, while setCat changes one entry in place.
 */
package com.norvonex.jira.attachcategory.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings entity: collapsed state and order of categories
 */
public class Settings {
    private Map<Integer, Boolean> collapsedCats = new HashMap<>();
    private List<Integer> categoriesOrder = new ArrayList<>();

    public void setCollapsedCats(Map<Integer, Boolean> collapsedCats) {
        this.collapsedCats = collapsedCats;
    }

    public Map<Integer, Boolean> getCollapsedCats() {
        return collapsedCats;
    }

    /**
     * Overwrites any earlier flag for the same id. It writes into whatever map setCollapsedCats
     * last installed, so that map must be mutable.
     */
    public void setCat(Integer id, Boolean value) {
        collapsedCats.put(id, value);
    }

    public void setCategoriesOrder(List<Integer> categoriesOrder) {
        this.categoriesOrder = categoriesOrder;
    }

    public List<Integer> getCategoriesOrder() {
        return categoriesOrder;
    }
}
