/*
 * Declares reading schemes as SchemeEntity values by ID, name or project ID, plus creating,
 * updating and removing them; create and update take the acting user's key, and all three writes
 * declare ActiveObjectsException.
 */
package com.norvonex.jira.attachcategory.scheme.dao;

import com.norvonex.jira.attachcategory.scheme.dao.entity.SchemeEntity;

import java.util.List;
import java.util.Optional;

import net.java.ao.ActiveObjectsException;

public interface SchemeCategoryDAO {
    List<SchemeEntity> getSchemes();

    Optional<SchemeEntity> getSchemeById(int id);

    Optional<SchemeEntity> getSchemeByName(String name);

    Optional<SchemeEntity> getSchemeByProjectId(long projectId);

    SchemeEntity createScheme(SchemeEntity scheme, final String userKey) throws ActiveObjectsException;

    boolean updateScheme(SchemeEntity scheme, final String userKey) throws ActiveObjectsException;

    boolean removeScheme(int schemeId) throws ActiveObjectsException;
}
