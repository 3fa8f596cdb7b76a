/*
 * A plain mutable bean with no logic of its own, carrying per-issue flags, a preview size and
 * three lists for an issue's category display. Each list field starts as the immutable
 * Collections.emptyList(). An unset list therefore reads as empty rather than null, but it must be
 * swapped out through its setter before anything can be added.
 */
package com.norvonex.jira.attachcategory.rest.view.issue;

import com.norvonex.jira.attachcategory.rest.view.ViewEntity;

import java.util.Collections;
import java.util.List;

public class IssueCategoriesView implements ViewEntity {

    /**
     * Defaults to 0 until setIssueId is called; nothing here checks that it names a real issue.
     */
    private long issueId;

    private boolean appEnabled;

    private boolean hasCreatePermission;

    private boolean projectAdmin;

    private boolean canAddComments;

    private boolean showFD;

    /**
     * Defaults to 0, and the setter accepts any int without a range check.
     */
    private int previewSize;

    /**
     * The initializer gives an immutable empty default. Calling add on it throws
     * UnsupportedOperationException, so callers replace the whole list instead.
     */
    private List<IssueCategoryView> categories = Collections.emptyList();

    private List<Long> attachmentsWithComments = Collections.emptyList();

    private List<Integer> collapsedCategories = Collections.emptyList();

    public long getIssueId() {
        return issueId;
    }

    public void setIssueId(long issueId) {
        this.issueId = issueId;
    }

    public boolean isAppEnabled() {
        return appEnabled;
    }

    public void setAppEnabled(boolean appEnabled) {
        this.appEnabled = appEnabled;
    }

    /**
     * Under JavaBeans naming, this getter and isCanAddComments expose properties named
     * hasCreatePermission and canAddComments.
     */
    public boolean isHasCreatePermission() {
        return hasCreatePermission;
    }

    public void setHasCreatePermission(boolean hasCreatePermission) {
        this.hasCreatePermission = hasCreatePermission;
    }

    public boolean isProjectAdmin() {
        return projectAdmin;
    }

    public void setProjectAdmin(boolean projectAdmin) {
        this.projectAdmin = projectAdmin;
    }

    public boolean isCanAddComments() {
        return canAddComments;
    }

    public void setCanAddComments(boolean canAddComments) {
        this.canAddComments = canAddComments;
    }

    public boolean isShowFD() {
        return showFD;
    }

    public void setShowFD(boolean showFD) {
        this.showFD = showFD;
    }

    public int getPreviewSize() {
        return previewSize;
    }

    public void setPreviewSize(int previewSize) {
        this.previewSize = previewSize;
    }

    public List<IssueCategoryView> getCategories() {
        return categories;
    }

    /**
     * Setters store the given reference as is. A null argument is accepted and replaces the empty
     * default with null.
     */
    public void setCategories(List<IssueCategoryView> categories) {
        this.categories = categories;
    }

    public List<Long> getAttachmentsWithComments() {
        return attachmentsWithComments;
    }

    public void setAttachmentsWithComments(List<Long> attachmentsWithComments) {
        this.attachmentsWithComments = attachmentsWithComments;
    }

    public List<Integer> getCollapsedCategories() {
        return collapsedCategories;
    }

    public void setCollapsedCategories(List<Integer> collapsedCategories) {
        this.collapsedCategories = collapsedCategories;
    }
}
