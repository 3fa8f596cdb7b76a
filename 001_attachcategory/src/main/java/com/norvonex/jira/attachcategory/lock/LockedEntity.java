/*
 * Pairs a value with the hash of the lock guarding it; DefaultLockService.invokeWithLock finds the
 * lock by that hash before it passes the value to a callback.
 */
package com.norvonex.jira.attachcategory.lock;

/**
 * An entity is usually locked for long processing.
 */
public interface LockedEntity<T> {
    int getHash();
    T getEntity();

    static <T> LockedEntity<T> create(T entity, int hash) {
        return new LockedEntity<T>() {
            @Override
            public int getHash() {
                return hash;
            }

            @Override
            public T getEntity() {
                return entity;
            }
        };
    }
}
