package com.norvonex.jira.attachcategory.lock;

/**
 * An exception thrown on attempt to work on a locked entity when this entity is not locked.
 */
public class LockNotAvailable extends RuntimeException {
}
