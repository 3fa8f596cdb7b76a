/*
 * Implements the settings store on Active Objects with AOGlobalSetting rows keyed by the KEY
 * column. A read selects by key and takes the first match. A write updates the existing row, or
 * creates one carrying the key, before saving the value. A remove deletes by SQL every row with
 * that key.
 */
package com.norvonex.jira.attachcategory.globalsetting.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.globalsetting.entity.AOGlobalSetting;

import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultGlobalSettingsDAO implements GlobalSettingsDAO {
    private ActiveObjects ao;

    @Autowired
    public DefaultGlobalSettingsDAO(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Optional<AOGlobalSetting> getSetting(String settingKey) {
        Query query = Query.select().where("KEY = ?", settingKey);

        AOGlobalSetting[] globalSettings = ao.find(AOGlobalSetting.class, query);

        // If several rows share a key, the first element of the result is used; the query sets no
        // order.
        return globalSettings.length > 0 ? Optional.of(globalSettings[0]) : Optional.empty();
    }

    @Override
    public void setSetting(String settingKey, String value) {
        Optional<AOGlobalSetting> globalSettingOptional = getSetting(settingKey);

        // ao.create runs only when no row exists, so repeated writes for one key update the same
        // row.
        AOGlobalSetting setting = globalSettingOptional.orElseGet(() -> ao.create(AOGlobalSetting.class, new DBParam("KEY", settingKey)));

        setting.setValue(value);
        // save() writes the new value to the database; setValue alone only changes the entity
        // object.
        setting.save();
    }

    @Override
    public void removeSetting(String settingKey) {
        // Deletes every row with this key, and does nothing if there is none.
        ao.deleteWithSQL(AOGlobalSetting.class, "KEY = ?", settingKey);
    }
}
