/*
 * Package-private holder pairing a restriction view entity with the users, groups, project roles
 * and fields resolved for it, set directly by same-package code.
 */
package com.norvonex.jira.attachcategory.scheme.dto;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.restrictions.RestrictionViewEntity;

import java.util.Collections;
import java.util.List;

class RestrictionsContext {

    RestrictionViewEntity entity;
    /**
     * Each list starts immutable and empty, so an unresolved kind reads as empty rather than null;
     * filling it means assigning a new list, since add throws UnsupportedOperationException.
     */
    List<ApplicationUser> users = Collections.emptyList();
    List<Group> groups = Collections.emptyList();
    List<ProjectRole> roles = Collections.emptyList();
    List<Field> fields = Collections.emptyList();

    RestrictionsContext(RestrictionViewEntity entity) {
        this.entity = entity;
    }

}
