/*
 * Holds one WebDAV user's state between requests: the user name, the lock manager it was given,
 * the lock tokens it holds, the last-activity time, the client's User-Agent, and whether a request
 * is using it. The session provider sets the agent, the timestamp and the in-use flag on each
 * attach, and clears the flag on release.
 */
package com.norvonex.jira.attachcategory.webdav;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.jackrabbit.webdav.DavSession;
import org.apache.jackrabbit.webdav.lock.LockManager;

public class OfficeDavSession implements DavSession, Serializable {
    private String userName;

    private LockManager lockManager;
    private Set lockTokens;
    /**
     * Milliseconds since the epoch, from System.currentTimeMillis. The two-argument constructor
     * sets it, so a new session starts out as just active.
     */
    private long lastActivityTimestamp;
    private String userAgent;
    private boolean currentlyBeingUsed;

    public OfficeDavSession(String userName, LockManager lockManager) {
        this.userName = userName;
        this.lockTokens = new HashSet();
        this.lockManager = lockManager;
        this.updateActivityTimestamp();
    }   
    
    
    public OfficeDavSession() {
        
    }


    public String getUserName() {
        return userName;
    }


    public LockManager getLockManager() {
        return this.lockManager;
    }



    public void updateActivityTimestamp() {
        this.lastActivityTimestamp = System.currentTimeMillis();        
    }
    
    public long getLastActivityTimestamp() {
        return this.lastActivityTimestamp;        
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public boolean isCurrentlyBeingUsed() {
        return currentlyBeingUsed;
    }

    public void setCurrentlyBeingUsed(boolean currentlyBeingUsed) {
        this.currentlyBeingUsed = currentlyBeingUsed;
    }

    /**
     * References are not tracked, so both reference methods do nothing.
     */
    public void addReference(Object o) {
    }

    public void removeReference(Object o) {
    }

    public void addLockToken(String lockToken) {
        this.lockTokens.add(lockToken);

    }

    public String[] getLockTokens() {
        // Returns a new array in the set's iteration order, so a token added twice appears only
        // once.
        return (String[]) this.lockTokens.toArray(new String[this.lockTokens.size()]);
    }

    public void removeLockToken(String lockToken) {
        this.lockTokens.remove(lockToken);
    }
}
