/*
 * A bean wrapping the list of category views shown for an issue's attachments. The no-argument
 * constructor starts from the immutable Collections.emptyList(), so entries come in only by
 * replacing the list.
 */
package com.norvonex.jira.attachcategory.rest.view.issue;

import com.norvonex.jira.attachcategory.rest.view.ViewEntity;

import java.util.Collections;
import java.util.List;

public class IssueAttachmentsView implements ViewEntity {

    private List<IssueCategoryView> categories;

    public IssueAttachmentsView() {
        this.categories = Collections.emptyList();
    }

    /**
     * The list is stored by reference, so later changes to the caller's list show through this
     * view.
     */
    public IssueAttachmentsView(List<IssueCategoryView> categories) {
        this.categories = categories;
    }

    public List<IssueCategoryView> getCategories() {
        return categories;
    }

    public void setCategories(List<IssueCategoryView> categories) {
        this.categories = categories;
    }
}
