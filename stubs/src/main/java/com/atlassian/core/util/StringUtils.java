package com.atlassian.core.util;

/* Stand-in for Atlassian Core's StringUtils (stubs/). */
public final class StringUtils {
    private StringUtils() {
    }

    public static String replaceAll(String text, String find, String replacement) {
        if (text == null || find == null || find.isEmpty() || replacement == null) {
            return text;
        }
        return text.replace(find, replacement);
    }
}
