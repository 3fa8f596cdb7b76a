package com.norvonex.jira.attachcategory.util;

import java.util.Collection;
import java.util.stream.Collectors;

public final class StringUtil {

    private StringUtil() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Joins the values with "," and no spaces: the stored form that readers split on ",".
     *
     * @param values the values
     * @return "a,b,c"
     */
    public static String toCommaSeparatedString(Collection<?> values) {
        return values.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }
}
