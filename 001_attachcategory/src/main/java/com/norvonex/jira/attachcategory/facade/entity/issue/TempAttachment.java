/*
 * A temporary attachment known only by its file name and its uploader's user name.
 */
package com.norvonex.jira.attachcategory.facade.entity.issue;

public interface TempAttachment {

    String getName();

    String getUserName();
}
