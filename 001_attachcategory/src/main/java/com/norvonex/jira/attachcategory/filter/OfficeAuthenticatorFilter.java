/*
 * Sets the logged-in Jira user for a request from a token carried in the URL path, then passes the
 * request on down the chain. The token is the path segment right after "attach-cat-auth", looked
 * up in AuthTokenManager, so both setters must have run before any request arrives.
 */
package com.norvonex.jira.attachcategory.filter;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.google.common.collect.Lists;
import com.norvonex.jira.attachcategory.manager.AuthTokenManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class OfficeAuthenticatorFilter implements Filter {

    private AuthTokenManager tokenManager;
    private JiraAuthenticationContext authenticationContext;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        List<String> parts = Lists.newArrayList(((HttpServletRequest) req).getRequestURI().split("/"));
        // Splitting "/a/attach-cat-auth/abc" gives ["", "a", "attach-cat-auth", "abc"], so the
        // token is "abc"; an unknown or expired token makes getUser return null, and that null is
        // what gets set.
        authenticationContext.setLoggedInUser(tokenManager.getUser(parts.get(parts.indexOf("attach-cat-auth") + 1)));
        chain.doFilter(req, res);
    }

    @Override
    public void destroy() {
    }

    public void setTemporaryAuthTokenManager(AuthTokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    public void setJiraAuthenticationContext(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }
}
