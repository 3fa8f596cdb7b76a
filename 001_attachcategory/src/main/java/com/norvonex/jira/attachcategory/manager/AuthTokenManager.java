/*
 * Issues random UUID tokens bound to a user key and resolves them back to users for up to ten
 * minutes. Tokens live only in an in-memory concurrent map; each createToken call first purges
 * expired entries, and getUser drops any expired token it meets.
 */
package com.norvonex.jira.attachcategory.manager;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthTokenManager {

    /**
     * Token lifetime in milliseconds, 600000 = 10 minutes; a token made at t=1,000,000 is still
     * valid at t=1,600,000 and expired one millisecond later.
     */
    private static long maxDiff = 600000;
    private Map<String, UserTimestamp> tokenMap;
    private UserManager userManager;

    public AuthTokenManager(UserManager userManager) {
        tokenMap = new ConcurrentHashMap<>();
        this.userManager = userManager;
    }

    public String createToken(ApplicationUser user) {
        cleanExpiredTokens();
        UUID randomUUID = UUID.randomUUID();
        String token = randomUUID.toString();
        // Stores the user key rather than the user object, so getUser reloads the user through
        // UserManager on each lookup.
        tokenMap.put(token, new UserTimestamp(user.getKey(), System.currentTimeMillis()));
        return token;
    }

    public ApplicationUser getUser(String token) {
        UserTimestamp timestamp = tokenMap.get(token);
        if(timestamp != null) {
            if(isValid(timestamp)) {
                return userManager.getUserByKey(timestamp.getUser());
            } else {
                tokenMap.remove(token);
            }
        }
        return null;
    }

    public void cleanExpiredTokens() {
        for(String key : tokenMap.keySet()) {
            if(!isValid(tokenMap.get(key))) {
                tokenMap.remove(key);
            }
        }
    }

    private boolean isValid(UserTimestamp timestamp) {
        return System.currentTimeMillis() - timestamp.getTime() <= maxDiff;
    }

    private class UserTimestamp {
        private String user;
        private long time;

        public UserTimestamp(String user, long time) {
            this.user = user;
            this.time = time;
        }

        public String getUser() {
            return user;
        }

        public long getTime() {
            return time;
        }
    }

}
