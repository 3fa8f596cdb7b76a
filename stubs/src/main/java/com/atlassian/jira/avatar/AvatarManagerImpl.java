package com.atlassian.jira.avatar;

/* Stand-in for Jira's AvatarManagerImpl (stubs/): plug-ins name it only to read the built-in "/avatars/..." images
   through its class. */
public final class AvatarManagerImpl {
    private AvatarManagerImpl() {
    }
}
