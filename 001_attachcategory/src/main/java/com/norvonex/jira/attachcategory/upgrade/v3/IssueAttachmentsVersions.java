/*
 * Active Objects mapping of the ATTACHMENTS_VERSIONS table: one row per issue, with a JSON string
 * of attachment versions that DocumentUpgradeTask turns into document rows.
 */
package com.norvonex.jira.attachcategory.upgrade.v3;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Interface to save versions of attachments
 */
@Table("ATTACHMENTS_VERSIONS")
public interface IssueAttachmentsVersions extends Entity {

    @Indexed
    Long getIssueId();

    void setIssueId(Long issueId);

    @StringLength(StringLength.UNLIMITED)
    String getVersions();

    void setVersions(String versions);

    /** Not used. */
    @Deprecated
    String getIssueKey();

    @Deprecated
    void setIssueKey(String issueKey);
}
