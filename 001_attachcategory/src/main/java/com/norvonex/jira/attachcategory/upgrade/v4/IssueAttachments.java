/*
 * Active Objects mapping of the ISSUE_ATTACHMENTS table, where each row holds a project ID, an
 * issue ID, an optional category ID and a JSON string of attachments. IssueAttachmentUpgradeTask
 * reads these rows, and SmartCommentUpgradeTask includes this entity in its destructive migration.
 */
package com.norvonex.jira.attachcategory.upgrade.v4;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Active Object entity of Issue Attachment on version 4
 */
@Table("ISSUE_ATTACHMENTS")
public interface IssueAttachments extends Entity {

    @Indexed
    Long getProjectId();

    void setProjectId(Long projectId);

    @Indexed
    Long getIssueId();

    void setIssueId(Long issueId);

    @Indexed
    Integer getCatId();

    void setCatId(Integer catId);

    @StringLength(StringLength.UNLIMITED)
    String getAttaches();

    void setAttaches(String attaches);


    @Deprecated
    String getProjectKey();

    @Deprecated
    void setProjectKey(String projectKey);

    @Deprecated
    String getIssueKey();

    @Deprecated
    void setIssueKey(String issueKey);
}
