/*
 * Holds the JSON shape stored in the VERSIONS column of ATTACHMENTS_VERSIONS, which
 * DocumentUpgradeTask deserializes to read one issue's list of Versions.
 */
package com.norvonex.jira.attachcategory.upgrade.v3;

import java.util.List;

public class AttachmentsVersions {

    private List<Versions> versions;
    private Long nextId;

    public AttachmentsVersions() {}

    public List<Versions> getVersions() {
        return versions;
    }

    public Long getNextId() {
        return nextId;
    }

    public void setVersions(List<Versions> versions) {
        this.versions = versions;
    }

    public void setNextId(Long nextId) {
        this.nextId = nextId;
    }
}
