package com.norvonex.jira.attachcategory.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for building Active Objects where clauses with IN lists.
 */
public final class AOUtil {

    private AOUtil() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * @param values the values of an IN list
     * @return one placeholder per value: "?, ?, ?"
     */
    public static String getPlaceholderWithQuestionMarks(Collection<?> values) {
        return String.join(", ", Collections.nCopies(values.size(), "?"));
    }

    /**
     * Makes the parameter array of a where clause: a collection among the values
     * is spread into its elements, in place.
     *
     * @param values single values and collections (for IN lists)
     * @return all parameters in order
     */
    public static Object[] makeArray(Object... values) {
        List<Object> params = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof Collection) {
                params.addAll((Collection<?>) value);
            } else {
                params.add(value);
            }
        }
        return params.toArray();
    }

    public static Long[] toLongArray(Collection<Long> values) {
        return values.toArray(new Long[0]);
    }

    public static Integer[] toIntegerArray(Collection<Integer> values) {
        return values.toArray(new Integer[0]);
    }
}
