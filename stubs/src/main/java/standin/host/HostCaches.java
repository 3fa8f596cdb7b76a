package standin.host;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* Atlassian Cache for the stand-in: named in-memory caches, created on first use and shared by the plug-ins. */
class HostCaches implements CacheManager {
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, Class<K> keyType, Class<V> valueType) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MapCache<>());
    }

    @Override
    public <K, V> Cache<K, V> getCache(Class<?> owningClass, String name) {
        return getCache(owningClass.getName() + "." + name, null, null);
    }

    private static class MapCache<K, V> implements Cache<K, V> {
        private final Map<K, V> entries = new ConcurrentHashMap<>();

        public V get(K key) {
            return entries.get(key);
        }

        public void put(K key, V value) {
            entries.put(key, value);
        }

        public void remove(K key) {
            entries.remove(key);
        }

        public boolean containsKey(K key) {
            return entries.containsKey(key);
        }

        public Collection<K> getKeys() {
            return new ArrayList<>(entries.keySet());
        }
    }
}
