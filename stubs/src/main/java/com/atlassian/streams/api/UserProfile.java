package com.atlassian.streams.api;

/* Stand-in for Activity Streams' UserProfile (stubs/): a user as activity streams show them. */
public interface UserProfile {
    String getUsername();

    String getFullName();
}
