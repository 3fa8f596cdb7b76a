/*
 * Converts a Restrictions object into four serialisable lists (users, groups, project roles and
 * fields), one view entity per source element. The converting constructor is used to build a
 * response, and JAXB uses the no-argument constructor when reading one in. The getters never
 * return null, so callers can iterate without checks in either case.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.show.restrictions;

import com.norvonex.jira.attachcategory.scheme.dto.entity.Restrictions;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestrictionViewEntity {

    @XmlElement
    private List<RestrictionUserViewEntity> users;

    @XmlElement
    private List<RestrictionGroupViewEntity> groups;

    @XmlElement
    private List<RestrictionProjectRoleViewEntity> projectRoles;

    @XmlElement
    private List<RestrictionFieldViewEntity> fields;

    public RestrictionViewEntity() {
    }

    /**
     * Maps each of the four collections element by element in their source order; each getter on
     * Restrictions must return a non-null collection, since stream() is called on it directly.
     */
    public RestrictionViewEntity(Restrictions restrictions) {
        users = restrictions.getUsers().stream().map(RestrictionUserViewEntity::new).collect(Collectors.toList());
        groups = restrictions.getGroups().stream().map(RestrictionGroupViewEntity::new).collect(Collectors.toList());
        projectRoles = restrictions.getProjectRoles().stream().map(RestrictionProjectRoleViewEntity::new).collect(Collectors.toList());
        fields = restrictions.getFields().stream().map(RestrictionFieldViewEntity::new).collect(Collectors.toList());
    }

    /**
     * A list JAXB left null, because the payload had no such element, comes back as an immutable
     * empty list; the same rule holds for the other three getters.
     */
    public List<RestrictionUserViewEntity> getUsers() {
        return Optional.ofNullable(users).orElse(Collections.emptyList());
    }

    public List<RestrictionGroupViewEntity> getGroups() {
        return Optional.ofNullable(groups).orElse(Collections.emptyList());
    }

    public List<RestrictionProjectRoleViewEntity> getProjectRoles() {
        return Optional.ofNullable(projectRoles).orElse(Collections.emptyList());
    }

    public List<RestrictionFieldViewEntity> getFields() {
        return Optional.ofNullable(fields).orElse(Collections.emptyList());
    }

}
