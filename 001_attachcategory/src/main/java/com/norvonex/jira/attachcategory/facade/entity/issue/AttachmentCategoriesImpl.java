/*
 * Keeps the category list passed to the constructor and returns that same list reference on every
 * getCategories() call.
 */
package com.norvonex.jira.attachcategory.facade.entity.issue;

import java.util.List;

public class AttachmentCategoriesImpl implements AttachmentCategories {

    private List<AttachmentCategory> categories;

    public AttachmentCategoriesImpl(List<AttachmentCategory> categories) {
        this.categories = categories;
    }

    @Override
    public List<AttachmentCategory> getCategories() {
        return categories;
    }
}
