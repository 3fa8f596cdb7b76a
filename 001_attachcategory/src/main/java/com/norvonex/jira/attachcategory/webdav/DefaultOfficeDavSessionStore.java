/*
 * Keeps one WebDAV session per user name in a named shared cache, fetching the cache from the
 * cache manager on every call rather than holding it.
 */
package com.norvonex.jira.attachcategory.webdav;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;

public class DefaultOfficeDavSessionStore implements OfficeDavSessionStore {
    private static final String CACHE_KEY = "com.norvonex.jira.attachcategory.webdav.sessions";

    private CacheManager cacheManager;

    public DefaultOfficeDavSessionStore(CacheManager cacheManager){
        this.cacheManager = cacheManager;
    }

    public void mapSession(OfficeDavSession davSession, String userName) {
        cacheSession(userName, davSession);
    }

    public OfficeDavSession getSession(String userName) {
        return getCachedSession(userName);
    }

    private Cache getSessionCache(){
        return cacheManager.getCache(CACHE_KEY);
    }

    private void cacheSession(String userName, OfficeDavSession davSession) {
        Cache sessionCache = getSessionCache();
        // A later put for the same user name replaces the earlier session.
        sessionCache.put(userName, davSession);
    }

    private OfficeDavSession getCachedSession(String userName) {
        Cache sessionCache = getSessionCache();
        try {
            // An entry of any other type is evicted and reported as missing by returning null.
            return (OfficeDavSession) sessionCache.get(userName);
        } catch (ClassCastException e){
            sessionCache.remove(userName);
            // all other stuff shouldn't be here
            return null;
        }
    }
}
