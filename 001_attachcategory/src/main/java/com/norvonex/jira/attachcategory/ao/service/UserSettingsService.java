/*
 * Declares the per-user settings operations: remembered mail addresses, the feature-discovery
 * flag, a per-project copy-email-to-comment flag and per-project Settings.
 */
package com.norvonex.jira.attachcategory.ao.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.jira.attachcategory.entity.Settings;

import java.util.Optional;
import java.util.Set;

/**
 * The Active Objects Transactional annotation runs each call made through this interface inside a
 * database transaction.
 */
@Transactional
public interface UserSettingsService {
    String getMails(String userKey);

    void addMails(String userKey, Set<String> mails);

    boolean shouldShowFD(String userKey);

    void saveFDVersion(String userKey);

    boolean isCopyEmailToCommentChecked(String userKey, long projectId);

    void setStateCopyEmailToComment(String userKey, long projectId, boolean checked);

    Optional<Settings> getSettings(String userKey, long projectId);

    void setSettings(String userKey, long projectId, Settings settings);
}
