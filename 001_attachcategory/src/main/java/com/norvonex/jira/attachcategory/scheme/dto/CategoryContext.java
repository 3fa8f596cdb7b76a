/*
 * Package-private mutable holder that pairs a category view entity with its position, resolved
 * issue types and restrictions.
 */
package com.norvonex.jira.attachcategory.scheme.dto;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Restrictions;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.CategoryViewEntity;
import com.norvonex.jira.attachcategory.util.TransformUtil;

import java.util.Collections;
import java.util.List;

class CategoryContext {

    int position;
    CategoryViewEntity entity;
    List<IssueType> issueTypes = Collections.emptyList();
    Restrictions restrictions;

    /**
     * Each context gets its own new Restrictions, while issueTypes starts as an immutable empty
     * list that must be replaced, not added to.
     */
    CategoryContext(CategoryViewEntity entity) {
        this.entity = entity;
        restrictions = new Restrictions();
    }

    List<Long> getIssueTypeIds() {
        return TransformUtil.getIssueTypeIds(issueTypes);
    }

}
