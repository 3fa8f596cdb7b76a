package com.atlassian.jira.util;

import javax.annotation.Nonnull;

/* Stand-in for Jira's Consumer (stubs/). */
public interface Consumer<T> {
    void consume(@Nonnull T element);
}
