package com.norvonex.jira.attachcategory.rest.view;

import com.norvonex.jira.attachcategory.ao.service.UserSettingsService;
import com.norvonex.jira.attachcategory.comment.SmartCommentService;
import com.norvonex.jira.attachcategory.license.LicenseManager;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.rest.view.issue.IssueCategoryDocumentView;

import java.util.LinkedList;
import java.util.List;

public class RestViewEntityService {

    private SmartPermissionManager smartPermissionManager;
    private SmartCommentService smartCommentService;
    private UserSettingsService userSettingsService;
    private LicenseManager licenseManager;

    public RestViewEntityService(SmartPermissionManager smartPermissionManager,
                                 SmartCommentService smartCommentService,
                                 UserSettingsService userSettingsService,
                                 LicenseManager licenseManager) {
        this.smartPermissionManager = smartPermissionManager;
        this.smartCommentService = smartCommentService;
        this.userSettingsService = userSettingsService;
        this.licenseManager = licenseManager;
    }

    private List<Long> getDocumentAttachmentIds(List<IssueCategoryDocumentView> documents) {
        List<Long> documentsAttachmentIds = new LinkedList<>();
        for (IssueCategoryDocumentView document : documents) {
            documentsAttachmentIds.addAll(document.getAttachmentIds());
        }
        return documentsAttachmentIds;
    }
}
