package com.atlassian.jira.avatar;

import com.atlassian.jira.util.Consumer;

import java.io.IOException;
import java.io.InputStream;

/* Stand-in for Jira's AvatarManager (stubs/). */
public interface AvatarManager {
    AvatarFormat AVATAR_IMAGE_FORMAT_FULL = new AvatarFormat("png", "image/png");

    Avatar getById(Long avatarId);

    void readAvatarData(Avatar avatar, ImageSize size, Consumer<InputStream> dataAccessor) throws IOException;

    enum ImageSize {
        SMALL,
        MEDIUM,
        LARGE
    }
}
