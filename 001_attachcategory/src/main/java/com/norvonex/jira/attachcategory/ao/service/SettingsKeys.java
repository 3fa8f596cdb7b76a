/*
 * Keys and the version value that identify each kind of per-user settings row.
 */
package com.norvonex.jira.attachcategory.ao.service;

public interface SettingsKeys {
    String MAILS = "autocomplete-email";
    String FEATURE_DISCOVERY_KEY = "attach-cat-feature-discovery";
    String FEATURE_DISCOVERY_VERSION = "1.6";
    String COPY_EMAIL_TO_COMMENTS_CHECKED = "copy-email-to-comments";

}
