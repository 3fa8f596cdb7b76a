/*
 * Implements named, expiring locks stored as database rows through LockDAO. Acquiring, extending
 * and releasing each run inside LockDAO.inTransaction, so a failure there becomes LockResult.EMPTY
 * or false instead of an exception. A lock expires once its updatedAt is older than the timeout.
 * Acquiring first purges expired rows for the target, and invokeWithLock checks expiry before it
 * runs a callback. Callers keep the lock's hash, returned in LockInfo, and pass it back to extend,
 * release or use the lock.
 */
package com.norvonex.jira.attachcategory.lock;

import com.norvonex.jira.attachcategory.lock.dao.LockDAO;
import com.norvonex.jira.attachcategory.lock.dao.entity.AOLock;
import com.norvonex.jira.attachcategory.lock.dto.LockInfo;
import com.norvonex.jira.attachcategory.lock.dto.LockResult;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultLockService implements LockService {
    private static final Logger log = LoggerFactory.getLogger(LockService.class);

    /**
     * Five minutes in milliseconds; a lock not extended within this span counts as expired.
     */
    private static final long DEFAULT_TIMEOUT = 300_000L;

    private final LockDAO lockDAO;
    private final long timeout;

    @Autowired
    public DefaultLockService(LockDAO lockDAO) {
        this(lockDAO, DEFAULT_TIMEOUT);
    }

    public DefaultLockService(LockDAO lockDAO, long timeout) {
        this.lockDAO = lockDAO;
        this.timeout = timeout;
    }

    @Override
    public LockInfo getLockInfo(int hash) {
        // Returns null when no row has this hash; expiry is not checked here.
        return lockDAO.getAOLockByHash(hash)
                .map(aoLock -> LockInfo
                        .builder()
                        .hash(aoLock.getHash())
                        .ownerUserKey(aoLock.getOwnerUserKey())
                        .targetName(aoLock.getTargetName())
                        .reason(aoLock.getReason())
                        .createdAt(aoLock.getCreatedAt())
                        .build())
                .orElse(null);
    }

    @Override
    public LockResult tryToLock(String targetName, String ownerUserKey, String lockReason) {
        // Any exception inside the transaction is logged by LockDAO and reported as
        // LockResult.EMPTY.
        return lockDAO.inTransaction(() -> performLocking(targetName, ownerUserKey, lockReason))
                .orElse(LockResult.EMPTY);
    }

    @Override
    public boolean extendLock(int hash) {
        return lockDAO.inTransaction(() -> performLockExtending(hash)).orElse(false);
    }

    @Override
    public boolean releaseLock(int hash) {
        return lockDAO.inTransaction(() -> performLockReleasing(hash)).orElse(false);
    }

    @Override
    public <T, R> R invokeWithLock(LockedEntity<T> lockedEntity, Function<T, R> callback) {
        // The callback runs outside any transaction, and only after the lock row is found and not
        // expired. A missing or expired lock throws LockNotAvailable. So does a callback that
        // returns null, because Optional.map turns a null result into empty.
        return lockDAO.getAOLockByHash(lockedEntity.getHash())
                .filter(this::isNotExpired)
                .map(aoLock -> callback.apply(lockedEntity.getEntity()))
                .orElseThrow(LockNotAvailable::new);
    }

    private boolean performLockExtending(int hash) {
        log.debug("Perform lock extending. Hash: {}", hash);
        return lockDAO.getAOLockByHash(hash)
                .map(this::extendLock)
                .orElseGet(() -> {
                    log.error("Cannot find a lock. Hash: {}", hash);
                    return false;
                });
    }

    private void updateAOLockTime(AOLock lock, long ts) {
        lock.setUpdatedAt(ts);
        lock.save();
        log.debug("Update lock. Hash: {}, updateAt: {}", lock.getHash(), ts);
    }

    private void deleteExpiredLocks(String targetName) {
        // Removes this target's rows whose updatedAt is strictly before now minus timeout, which
        // is the same rule isExpired uses.
        long ts = System.currentTimeMillis() - timeout;
        int count = lockDAO.deleteExpiredAOLocks(targetName, ts);
        log.debug("Deleted {} expired locks. Target: {}", count, targetName);
    }

    private LockResult performLocking(String targetName, String userKey, String lockReason) {
        log.debug("A lock getting has started. Target: {}, UserKey: {}, LockReason: {}", targetName, userKey, lockReason);
        // Purging first means an expired lock held by another user no longer blocks this request.
        deleteExpiredLocks(targetName);
        long ts = System.currentTimeMillis();
        // If a lock exists and another user owns it, it is returned untouched and the request
        // fails. The same owner with the same reason refreshes updatedAt and keeps the hash. The
        // same owner with a new reason replaces the row; since the hash is built from target,
        // owner and reason, the new lock gets a new hash.
        LockInfo lockInfo = lockDAO.getAOLockByTargetName(targetName)
                .map(aoLock -> {
                    if (isLockNotBelongToUser(aoLock, userKey)) return aoLock;
                    if (hasLockReason(aoLock, lockReason)) {
                        updateAOLockTime(aoLock, ts);
                        return aoLock;
                    }
                    return recreateAOLock(aoLock, targetName, userKey, lockReason, ts);
                })
                .map(this::getLockInfoBuilder)
                .map(LockInfo.Builder::build)
                .orElseGet(() -> createNewLock(targetName, userKey, lockReason, ts));
        // Success means the caller now owns the lock, whether it was created, refreshed or
        // recreated.
        boolean isSuccessful = lockInfo.getOwnerUserKey().equals(userKey);
        log.debug("A lock getting has finished. Target {}, Successful: {}", targetName, isSuccessful);
        return new LockResult(isSuccessful, lockInfo);
    }

    private LockInfo createNewLock(String targetName, String userKey, String lockReason, long ts) {
        AOLock lock = createAOLock(targetName, userKey, lockReason, ts);
        return getLockInfoBuilder(lock).build();
    }

    private AOLock recreateAOLock(AOLock aoLock, String targetName, String ownerUserKey, String lockReason, long ts) {
        lockDAO.removeAOLock(aoLock);
        return createAOLock(targetName, ownerUserKey, lockReason, ts);
    }

    private AOLock createAOLock(String targetName, String ownerUserKey, String reason, long ts) {
        log.debug("Create new lock. Target: {}, owner:{}, reason: {}", targetName, ownerUserKey, reason);
        return lockDAO.createAOLock(targetName, ownerUserKey, reason, ts);
    }

    private boolean performLockReleasing(int hash) {
        log.debug("Perform a lock releasing. Hash: {}", hash);
        return lockDAO.getAOLockByHash(hash)
                .map(currentLock -> {
                    lockDAO.removeAOLock(currentLock);
                    log.debug("Successfully released. Hash: {}", hash);
                    return true;
                })
                .orElseGet(() -> {
                    log.debug("Lock not found. Hash: {}", hash);
                    return false;
                });
    }

    private boolean isLockNotBelongToUser(AOLock lock, String userKey) {
        return !lock.getOwnerUserKey().equals(userKey);
    }

    private boolean hasLockReason(AOLock lock, String reason) {
        return lock.getReason().equals(reason);
    }

    private boolean isExpired(AOLock lock) {
        long ts = System.currentTimeMillis();
        // With the 300_000 timeout, a lock with updatedAt 1_000_000 is expired at 1_300_001 but
        // not at 1_300_000.
        boolean expired = lock.getUpdatedAt() + timeout < ts;
        log.warn("Lock expiration check. Target: {}, owner: {}. Current: {}, Updated: {}, Expired: {}",
                lock.getTargetName(), lock.getOwnerUserKey(), ts, lock.getUpdatedAt(), expired);
        return expired;
    }

    private boolean isNotExpired(AOLock aoLock) {
        return !isExpired(aoLock);
    }

    private boolean extendLock(AOLock currentLock) {
        // An expired lock is left in place and reported as not extended; the next tryToLock for
        // its target purges it.
        if (isExpired(currentLock))
            return false;
        updateAOLockTime(currentLock, System.currentTimeMillis());
        return true;

    }

    /**
     * Copies createdAt but not updatedAt, so LockInfo does not show when the lock was last
     * extended.
     */
    private LockInfo.Builder getLockInfoBuilder(AOLock lock) {
        return LockInfo
                .builder()
                .targetName(lock.getTargetName())
                .hash(lock.getHash())
                .ownerUserKey(lock.getOwnerUserKey())
                .reason(lock.getReason())
                .createdAt(lock.getCreatedAt());
    }
}
