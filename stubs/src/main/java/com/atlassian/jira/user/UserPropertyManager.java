package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

/* Stand-in for Jira's UserPropertyManager (stubs/). */
public interface UserPropertyManager {
    PropertySet getPropertySet(ApplicationUser user);
}
