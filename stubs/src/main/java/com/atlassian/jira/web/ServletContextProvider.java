package com.atlassian.jira.web;

import com.atlassian.jira.component.ComponentAccessor;

import javax.servlet.ServletContext;

/* Stand-in for Jira's ServletContextProvider (stubs/): the web application's servlet context, as the host registers it. */
public final class ServletContextProvider {
    private ServletContextProvider() {
    }

    public static ServletContext getServletContext() {
        return ComponentAccessor.getComponent(ServletContext.class);
    }
}
