package com.atlassian.jira.util.io;

import java.io.IOException;
import java.io.InputStream;

/* Stand-in for Jira's InputStreamConsumer (stubs/): reads a stream handed to it and returns a result. */
public interface InputStreamConsumer<T> {
    T withInputStream(InputStream in) throws IOException;
}
