/*
 * Read-only snapshot of one lock: hash, target name, owner user key, reason and creation time. The
 * constructor is private, so instances come only from the nested Builder or the EMPTY constant,
 * and with no setters the values stay as constructed.
 */
package com.norvonex.jira.attachcategory.lock.dto;

public class LockInfo {

    /**
     * Placeholder with hash 0, null target, owner and reason, and createdAt 0L; LockResult.EMPTY
     * wraps it.
     */
    public static final LockInfo EMPTY = new LockInfo(0, null, null, null, 0L);

    private int hash;
    private String targetName;
    private String ownerUserKey;
    private String reason;
    private Long createdAt;

    private LockInfo(int hash,
                     String targetName,
                     String ownerUserKey,
                     String reason,
                     Long createdAt) {

        this.hash = hash;
        this.targetName = targetName;
        this.ownerUserKey = ownerUserKey;
        this.reason = reason;
        this.createdAt = createdAt;
    }

    public int getHash() {
        return hash;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getOwnerUserKey() {
        return ownerUserKey;
    }

    public String getReason() {
        return reason;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable collector for the five fields; a field never set keeps its Java default, so hash
     * becomes 0 and createdAt stays null, unlike EMPTY's 0L.
     */
    public static class Builder {
        private int hash;
        private String targetName;
        private String ownerUserKey;
        private String reason;
        private Long createdAt;

        public Builder hash(int hash) {
            this.hash = hash;
            return this;
        }

        public Builder targetName(String targetName) {
            this.targetName = targetName;
            return this;
        }

        public Builder ownerUserKey(String ownerUserKey) {
            this.ownerUserKey = ownerUserKey;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder createdAt(Long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        /**
         * Each call makes a new LockInfo from the current builder values, so one builder can
         * produce several independent snapshots.
         */
        public LockInfo build() {
            return new LockInfo(
                hash,
                targetName,
                ownerUserKey,
                reason,
                createdAt
            );
        }
    }
}
