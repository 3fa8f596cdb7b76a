/*
 * A mutable bean holding a list of form category views and a flag for drop zones. The no-argument
 * constructor turns drop zones on and starts from an empty, growable list.
 */
package com.norvonex.jira.attachcategory.rest.view.form;

import com.norvonex.jira.attachcategory.rest.view.ViewEntity;

import java.util.ArrayList;
import java.util.List;

public class FormCategoriesView implements ViewEntity {

    /**
     * This is one shared instance whose setters and list can be changed. Any change made through
     * it is seen by every other code path that reads EMPTY.
     */
    public static final FormCategoriesView EMPTY = new FormCategoriesView();

    private boolean dropZones;

    private List<FormCategoryView> categories;

    /**
     * Both arguments are stored as given, with no copy and no null check, so the caller's list
     * stays linked to this view.
     */
    public FormCategoriesView(List<FormCategoryView> categories, boolean dropZones) {
        this.categories = categories;
        this.dropZones = dropZones;
    }

    public FormCategoriesView() {
        dropZones = true;
        categories = new ArrayList<>();
    }

    public List<FormCategoryView> getCategories() {
        return categories;
    }

    public void setCategories(List<FormCategoryView> categories) {
        this.categories = categories;
    }

    public boolean isDropZones() {
        return dropZones;
    }

    public void setDropZones(boolean dropZones) {
        this.dropZones = dropZones;
    }

}
