/*
 * Backs the global configuration page. It exposes the web resource manager, the indexing status
 * held by the attachments cache, and the analytics service's GA flag for the view to read.
 */
package com.norvonex.jira.attachcategory.actions;

import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.norvonex.jira.attachcategory.cache.AttachmentsCache;
import com.norvonex.jira.attachcategory.entity.IndexingStatus;
import com.norvonex.jira.attachcategory.service.AnalyticsService;

public class SmartAttachmentsConfigAction extends JiraWebActionSupport {

    private JiraWebResourceManager webResourceManager;
    private AttachmentsCache cache;
    private AnalyticsService analyticsService;

    public SmartAttachmentsConfigAction(JiraWebResourceManager webResourceManager, AnalyticsService analyticsService,
                                        AttachmentsCache cache) {
        this.webResourceManager = webResourceManager;
        this.analyticsService = analyticsService;
        this.cache = cache;
    }

    public JiraWebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    public IndexingStatus getIndexingStatus() {
        return cache.getIndexingStatus();
    }

    /**
     * The boxed Boolean needs the get prefix, since JavaBeans property lookup only treats "is" as
     * a getter for primitive boolean. The view reads it as enabledGA.
     */
    public Boolean getEnabledGA() {
        return analyticsService.isActiveGA();
    }
}
