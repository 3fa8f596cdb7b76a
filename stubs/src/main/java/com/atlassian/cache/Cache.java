package com.atlassian.cache;

import java.util.Collection;

/* Stand-in for Atlassian Cache's Cache (stubs/). */
public interface Cache<K, V> {
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    boolean containsKey(K key);

    Collection<K> getKeys();
}
