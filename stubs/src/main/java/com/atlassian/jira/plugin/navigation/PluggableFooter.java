package com.atlassian.jira.plugin.navigation;

import javax.servlet.http.HttpServletRequest;

/* Stand-in for Jira's PluggableFooter (stubs/): HTML a plug-in adds to the foot of every page. */
public interface PluggableFooter {
    void init(FooterModuleDescriptor descriptor);

    String getFullFooterHtml(HttpServletRequest request);

    String getSmallFooterHtml(HttpServletRequest request);
}
