/*
 * Backs a maintenance admin page by exposing, through getters, the attachment cache's indexing
 * status, the analytics service's GA flag and the web resource manager. It holds no state of its
 * own and defines no execute logic.
 */
package com.norvonex.jira.attachcategory.actions;

import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.norvonex.jira.attachcategory.analytics.AnalyticsService;
import com.norvonex.jira.attachcategory.cache.AttachmentsCache;
import com.norvonex.jira.attachcategory.entity.IndexingStatus;

public class SmartAttachmentsMaintenanceAction extends JiraWebActionSupport {
    private JiraWebResourceManager webResourceManager;
    private AttachmentsCache cache;
    private AnalyticsService analyticsService;

    public SmartAttachmentsMaintenanceAction(
            JiraWebResourceManager webResourceManager,
            AnalyticsService analyticsService,
            AttachmentsCache cache) {
        this.webResourceManager = webResourceManager;
        this.analyticsService = analyticsService;
        this.cache = cache;
    }

    public JiraWebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    /**
     * Read from the cache on every call, so the view sees the status at render time.
     */
    public IndexingStatus getIndexingStatus() {
        return cache.getIndexingStatus();
    }

    public Boolean getEnabledGA() {
        return analyticsService.isActiveGA();
    }
}
