/*
 * Contract for the string key/value settings store; Active Objects' @Transactional runs each
 * method in its own transaction.
 */
package com.norvonex.jira.attachcategory.globalsetting.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.jira.attachcategory.globalsetting.entity.AOGlobalSetting;

import java.util.Optional;

@Transactional
public interface GlobalSettingsDAO {
    Optional<AOGlobalSetting> getSetting(String settingKey);

    void setSetting(String settingKey, String value);

    void removeSetting(String settingKey);
}
