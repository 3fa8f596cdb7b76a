package com.atlassian.jira.avatar;

/* Stand-in for Jira's AvatarFormat (stubs/): an image format of avatars. */
public final class AvatarFormat {
    private final String name;
    private final String contentType;

    public AvatarFormat(String name, String contentType) {
        this.name = name;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }
}
