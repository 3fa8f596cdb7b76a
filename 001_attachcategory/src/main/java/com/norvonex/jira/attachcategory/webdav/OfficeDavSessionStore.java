/*
 * Maps user names to their WebDAV sessions so that a Basic-authenticated request can resume one.
 */
package com.norvonex.jira.attachcategory.webdav;

public interface OfficeDavSessionStore {

    public void mapSession(OfficeDavSession davSession, String userName);
    
    public OfficeDavSession getSession(String userName);
}
