package com.atlassian.jira.avatar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/* Stand-in for Jira's AvatarTranscoder (stubs/): a vector avatar rasterised to a PNG file. */
public interface AvatarTranscoder {
    File getOrCreateRasterizedAvatarFile(Avatar avatar, Avatar.Size size, InputStream avatarData) throws IOException;
}
