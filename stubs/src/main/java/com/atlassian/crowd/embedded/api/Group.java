package com.atlassian.crowd.embedded.api;

/* Stand-in for Crowd's embedded Group (stubs/). */
public interface Group {
    String getName();
}
