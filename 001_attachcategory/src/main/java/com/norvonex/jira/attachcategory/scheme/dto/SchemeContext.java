/*
 * Package-private holder linking a scheme view entity with an acting user and the scheme's
 * category entities.
 */
package com.norvonex.jira.attachcategory.scheme.dto;

import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.scheme.dao.entity.CategoryEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.SchemeViewEntity;

import java.util.Collections;
import java.util.List;

class SchemeContext {
    ApplicationUser user;
    SchemeViewEntity entity;
    /**
     * Immutable empty list until replaced.
     */
    List<CategoryEntity> categories = Collections.emptyList();

    SchemeContext(SchemeViewEntity entity) {
        this.entity = entity;
    }

    /**
     * Returns this, so it chains after construction as in new SchemeContext(entity).setUser(user);
     * user stays null until set.
     */
    SchemeContext setUser(ApplicationUser user) {
        this.user = user;
        return this;
    }

}
