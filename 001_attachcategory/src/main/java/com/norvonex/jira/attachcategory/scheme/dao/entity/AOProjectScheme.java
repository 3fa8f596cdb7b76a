/*
 * Maps PROJECT_SCHEME, linking a Jira project ID to a scheme ID; PROJECT_ID is unique and not
 * null, so a project appears in at most one row and therefore belongs to at most one scheme.
 */
package com.norvonex.jira.attachcategory.scheme.dao.entity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("PROJECT_SCHEME")
public interface AOProjectScheme extends Entity {
    String SCHEME_ID = "SCHEME_ID";
    String PROJECT_ID = "PROJECT_ID";

    String ALL = "ID, SCHEME_ID, PROJECT_ID";

    @Accessor(SCHEME_ID)
    int getSchemeId();

    @Mutator(SCHEME_ID)
    void setSchemeId(int schemeId);

    @Unique
    @NotNull
    @Accessor(PROJECT_ID)
    long getProjectId();

    @Mutator(PROJECT_ID)
    void setProjectId(long jiraProjectId);
}
