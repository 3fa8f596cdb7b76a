/*
 * Read-only view of an issue's attachment categories as one list.
 */
package com.norvonex.jira.attachcategory.facade.entity.issue;

import java.util.List;

public interface AttachmentCategories {

    List<AttachmentCategory> getCategories();
}
