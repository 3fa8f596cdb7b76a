/*
 * Immutable pair of a user name and an attachment name; the constructor's attachmentName argument
 * is exposed as getName().
 */
package com.norvonex.jira.attachcategory.facade.entity.issue;

public class TempAttachmentImpl implements TempAttachment {

    private String userName;
    private String name;

    public TempAttachmentImpl(String userName, String attachmentName) {
        this.userName = userName;
        this.name = attachmentName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUserName() {
        return userName;
    }
}
