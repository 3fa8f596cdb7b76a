package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/* Stand-in for Active Objects' ActiveObjects (stubs/), implemented by standin.ao.HostActiveObjects over activeobjects 0.8.2. */
public interface ActiveObjects {
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    <T> T executeInTransaction(TransactionCallback<T> callback);
}
