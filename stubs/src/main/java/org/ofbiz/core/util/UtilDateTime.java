package org.ofbiz.core.util;

import java.sql.Timestamp;

/* Stand-in for OfBiz's UtilDateTime (stubs/). */
public final class UtilDateTime {
    private UtilDateTime() {
    }

    public static Timestamp nowTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }
}
