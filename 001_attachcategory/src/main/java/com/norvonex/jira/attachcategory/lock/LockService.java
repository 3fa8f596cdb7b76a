package com.norvonex.jira.attachcategory.lock;

import com.norvonex.jira.attachcategory.lock.dto.LockInfo;
import com.norvonex.jira.attachcategory.lock.dto.LockResult;

import java.util.function.Function;

/**
 * A lock is acquired by target name and is then addressed by the hash in the returned LockInfo. It
 * stays valid only while extendLock or a repeated tryToLock by the same owner and reason refreshes
 * it within the service timeout.
 */
public interface LockService {
    /**
     * Gets a lock info by a lock hash.
     * @param hash any hash code
     * @return a lock information or null
     */
    LockInfo getLockInfo(int hash);

    /**
     * Tries to lock an entity.
     *
     * @param targetName name of locking entity. It must be the same for concurrent requests.
     * @param ownerUserKey an owner user
     * @param lockReason a reason of locking
     * @return a locking result contained with owner or LockResult.EMPTY if could not lock
     */
    LockResult tryToLock(String targetName, String ownerUserKey, String lockReason);

    /**
     * Extends a lock if it's not expired.
     *
     * @param hash a lock code
     * @return true if lock successfully extended
     */
    boolean extendLock(int hash);

    /**
     * Releases a lock. No exception if already released
     *
     * @param hash a lock code
     * @return true if lock has been removed
     */
    boolean releaseLock(int hash);

    /**
     * Invokes a callback for a locked entity. Throws an exception if entity is expired or not locked.
     *
     * @param lockedEntity a locked entity
     * @param callback a callback
     * @param <T> type of locked entity
     * @param <R> type of returned result
     * @return a result of callback
     * @throws LockNotAvailable if an entity with hash is not exists or is expired
     *
     */
    <T, R> R invokeWithLock(LockedEntity<T> lockedEntity, Function<T, R> callback);
}
