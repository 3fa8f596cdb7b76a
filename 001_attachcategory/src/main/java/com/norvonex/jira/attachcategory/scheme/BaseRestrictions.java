/*
 * Four restriction lists that CategoryFilterService reads by calling isEmpty on each, so
 * implementations must return empty lists rather than null.
 */
package com.norvonex.jira.attachcategory.scheme;

import java.util.List;

public interface BaseRestrictions {

    List<String> getUserKeys();

    List<String> getGroupNames();

    List<Long> getProjectRoleIds();

    List<String> getFieldIds();
}
