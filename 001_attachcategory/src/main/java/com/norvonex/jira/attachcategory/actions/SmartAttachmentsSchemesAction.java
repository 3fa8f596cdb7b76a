/*
 * Backs a schemes admin page by exposing the values its view needs. These are the license state,
 * the web resource manager, and the logged-in user's date-time format hint, time zone id and
 * email. Collaborators are injected through the Spring-autowired constructor, with the Jira
 * services imported as components. doDefault simply returns success.
 */
package com.norvonex.jira.attachcategory.actions;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.license.LicenseManager;

import org.springframework.beans.factory.annotation.Autowired;

public class SmartAttachmentsSchemesAction extends JiraWebActionSupport {
    private LicenseManager licenseManager;
    private TimeZoneManager timeZoneManager;
    private DateTimeFormatter dateTimeFormatter;
    private JiraWebResourceManager webResourceManager;

    @Autowired
    public SmartAttachmentsSchemesAction(LicenseManager licenseManager,
                                         @ComponentImport TimeZoneManager timeZoneManager,
                                         @ComponentImport DateTimeFormatter dateTimeFormatter,
                                         @ComponentImport JiraWebResourceManager webResourceManager) {
        this.licenseManager = licenseManager;
        this.timeZoneManager = timeZoneManager;
        this.dateTimeFormatter = dateTimeFormatter;
        this.webResourceManager = webResourceManager;
    }

    public String doDefault() {
        return "success";
    }

    public boolean isLicenseActive() {
        return licenseManager.isActive();
    }

    public JiraWebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    /**
     * Uses the formatter scoped to the current user, so the hint follows that user's date-time
     * settings.
     */
    public String getUserDateTimeFormat() {
        return dateTimeFormatter.forLoggedInUser().getFormatHint();
    }

    /**
     * Returns the Java time zone id string of the logged-in user's zone.
     */
    public String getUserTimeZone(){
        return timeZoneManager.getLoggedInUserTimeZone().getID();
    }

    /**
     * An anonymous request has no logged-in user, so an empty string is returned in place of an
     * email.
     */
    public String getCurrentUserEmail() {
        ApplicationUser user = getLoggedInUser();
        return user != null ? user.getEmailAddress() : "";
    }
}
