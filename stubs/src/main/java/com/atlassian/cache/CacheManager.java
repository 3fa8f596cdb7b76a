package com.atlassian.cache;

/* Stand-in for Atlassian Cache's CacheManager (stubs/): named caches, created on first use. */
public interface CacheManager {
    <K, V> Cache<K, V> getCache(String name, Class<K> keyType, Class<V> valueType);

    <K, V> Cache<K, V> getCache(Class<?> owningClass, String name);
}
