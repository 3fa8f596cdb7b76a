package com.norvonex.jira.attachcategory.rest.view;

/**
 * Marker interface for REST view entities.
 *
 */
public interface ViewEntity {
}
