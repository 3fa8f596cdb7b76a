/*
 * Stores one CustomIssueEventTypeIds value, holding the create and update event type id lists, as
 * JSON under a fixed key in a cache named from this class and "eventTypesCache". A write replaces
 * that single entry. A read returns an empty Optional until the first write, so callers can tell
 * "never cached" apart from cached lists.
 */
package com.norvonex.jira.attachcategory.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.event.entity.CustomIssueEventTypeIds;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomEventTypeIdsCache {
    private static final String EVENT_TYPE_KEY = "event_type";
    private static final String CACHE_NAME = "eventTypesCache";

    private Cache<String, String> eventTypesCache;
    private JsonSerializer jsonSerializer;

    @Autowired
    public CustomEventTypeIdsCache(@ComponentImport CacheManager cacheManager,
                                   JsonSerializer jsonSerializer) {
        this.eventTypesCache = cacheManager.getCache(
                getClass(),
                CACHE_NAME);
        this.jsonSerializer = jsonSerializer;
    }

    public Optional<CustomIssueEventTypeIds> getCachedCustomIssueEventTypeIds() {
        // Checks containsKey before get so that an absent key yields Optional.empty instead of
        // passing null to deserialize.
        return eventTypesCache.containsKey(EVENT_TYPE_KEY)
                ? Optional.of(jsonSerializer.deserialize(eventTypesCache.get(EVENT_TYPE_KEY), CustomIssueEventTypeIds.class))
                : Optional.empty();
    }

    /**
     * Wraps both lists into one value and overwrites the single entry, so the two lists are always
     * replaced together.
     */
    public void updateCachedCustomIssueEventTypeIds(List<Long> createIssueEventTypeIds,
                                                    List<Long> updateIssueEventTypeIds) {
        CustomIssueEventTypeIds customIssueEventTypeIds =
                new CustomIssueEventTypeIds(createIssueEventTypeIds, updateIssueEventTypeIds);
        eventTypesCache.put(EVENT_TYPE_KEY, jsonSerializer.serialize(customIssueEventTypeIds));
    }
}
