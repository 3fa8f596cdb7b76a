package com.atlassian.streams.spi;

import com.atlassian.streams.api.UserProfile;

/* Stand-in for Activity Streams' UserProfileAccessor (stubs/). */
public interface UserProfileAccessor {
    UserProfile getUserProfile(String username);

    UserProfile getAnonymousUserProfile();
}
