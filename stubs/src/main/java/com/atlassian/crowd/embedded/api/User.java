package com.atlassian.crowd.embedded.api;

/* Stand-in for Crowd's embedded User (stubs/). */
public interface User {
    String getName();
}
