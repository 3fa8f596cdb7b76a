package com.atlassian.jira.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/* Stand-in for Jira's IOUtil (stubs/). */
public final class IOUtil {
    private IOUtil() {
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static void shutdownStream(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
                // as Jira's: closing quietly
            }
        }
    }
}
