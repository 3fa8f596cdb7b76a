/*
 * Pairs a success flag with the LockInfo it refers to; EMPTY means failure carrying the empty
 * placeholder info.
 */
package com.norvonex.jira.attachcategory.lock.dto;

public class LockResult {

    public static final LockResult EMPTY = new LockResult(false, LockInfo.EMPTY);

    private boolean success;
    private LockInfo info;

    public LockResult(boolean success, LockInfo info) {
        this.success = success;
        this.info = info;
    }

    public boolean isSuccess() {
        return success;
    }

    public LockInfo getInfo() {
        return info;
    }
}
