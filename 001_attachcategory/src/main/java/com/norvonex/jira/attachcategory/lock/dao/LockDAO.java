/*
 * Stores and finds lock rows through Active Objects, and runs work in a transaction through
 * CustomTransactionManager. Each row's hash is a 32-bit MurmurHash of target, owner and reason.
 * Lookups by hash or by target name return at most the first matching row.
 */
package com.norvonex.jira.attachcategory.lock.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.jira.attachcategory.ao.CustomTransactionManager;
import com.norvonex.jira.attachcategory.lock.dao.entity.AOLock;

import ie.ucd.murmur.MurmurHash;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LockDAO {
    private static final Logger log = LoggerFactory.getLogger(LockDAO.class);

    private final ActiveObjects ao;
    private CustomTransactionManager transactionManager;

    @Autowired
    public LockDAO(ActiveObjects ao, CustomTransactionManager transactionManager) {
        this.ao = ao;
        this.transactionManager = transactionManager;
    }

    public AOLock createAOLock(String targetName, String ownerUserKey, String reason, Long createdAt) {
        // The three fields are joined with colons, so a change in reason alone gives a different
        // hash for the same target and owner.
        int hash = getHash(targetName, ownerUserKey, reason);
        log.debug("Create lock  target: {}, owner: {}, reason: {} with hash: {}", targetName, ownerUserKey, reason, hash);

        AOLock result = ao.create(
                AOLock.class,
                new DBParam("HASH", hash),
                new DBParam("TARGET_NAME", targetName),
                new DBParam("OWNER_USER_KEY", ownerUserKey),
                new DBParam("REASON", reason),
                new DBParam("CREATED_AT", createdAt),
                new DBParam("UPDATED_AT", createdAt));

        // The created row is loaded again by its ID, and that instance is returned.
        return ao.get(AOLock.class, result.getID());
    }

    public Optional<AOLock> getAOLockByHash(Integer hash) {
        return getAOLockByFieldName("HASH", hash);
    }

    public Optional<AOLock> getAOLockByTargetName(String targetName) {
        return getAOLockByFieldName("TARGET_NAME", targetName);
    }

    public void removeAOLock(AOLock lock) {
        ao.delete(new RawEntity[]{lock});
    }

    public int deleteExpiredAOLocks(String targetName, long ts) {
        // Strict less-than: a row whose UPDATED_AT equals ts is kept. Returns the number of
        // deleted rows.
        return ao.deleteWithSQL(AOLock.class,
                "TARGET_NAME = ? AND UPDATED_AT< ?",
                targetName, ts);
    }

    public <T> Optional<T> inTransaction(Supplier<T> callback) {
        // Any exception from the callback or the transaction is logged at warn level and becomes
        // an empty Optional instead of propagating. A callback that returns null also gives empty,
        // because Optional.of throws on null inside the try.
        try {
            T result = transactionManager.executeInTransaction(callback::get);
            return Optional.of(result);
        } catch (Exception e) {
            log.warn("inTransaction failed", e);
            return Optional.empty();
        }
    }

    private Optional<AOLock> getAOLockByFieldName(@Nonnull String field, Object value) {
        // The column name is joined into the SQL text and the value is bound as a parameter; the
        // callers here pass only HASH or TARGET_NAME. limit(1) means any rows after the first are
        // ignored.
        Query query = Query.select()
                .from(AOLock.class)
                .where(field +" = ?", value)
                .limit(1);

        AOLock[] result = ao.find(AOLock.class, query);
        return result.length == 0 ? Optional.empty() : Optional.of(result[0]);
    }

    private int getHash(String targetName, String ownerUserKey, String reason) {
        return MurmurHash.hash32(targetName + ":" + ownerUserKey + ":" + reason);
    }
}
