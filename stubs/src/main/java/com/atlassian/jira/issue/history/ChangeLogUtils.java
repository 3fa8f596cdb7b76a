package com.atlassian.jira.issue.history;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/* Stand-in for Jira's ChangeLogUtils (stubs/): writes a change group ("ChangeGroup" row and one "ChangeItem" row per
   changed field) of an issue through the host's OfBizDelegator. */
public final class ChangeLogUtils {
    private ChangeLogUtils() {
    }

    /**
     * This stub ignores after and generateChangeItems and writes only the given items. Jira's
     * version, when generateChangeItems is true, also builds change items by comparing before with
     * after.
     */
    public static GenericValue createChangeGroup(ApplicationUser changeAuthor, GenericValue before, GenericValue after,
                                                 Collection<ChangeItemBean> changeItems, boolean generateChangeItems) {
        if (changeItems == null || changeItems.isEmpty() || before == null) {
            return null;
        }
        OfBizDelegator delegator = ComponentAccessor.getComponent(OfBizDelegator.class);
        if (delegator == null) {
            throw new DataAccessException("The host offers no OfBizDelegator");
        }
        Map<String, Object> group = new HashMap<>();
        group.put("issue", before.getLong("id"));
        group.put("author", changeAuthor == null ? null : changeAuthor.getKey());
        group.put("created", new Timestamp(System.currentTimeMillis()));
        GenericValue changeGroup = delegator.createValue("ChangeGroup", group);
        for (ChangeItemBean bean : changeItems) {
            Map<String, Object> item = new HashMap<>();
            item.put("group", changeGroup.getLong("id"));
            item.put("fieldtype", bean.getFieldType());
            item.put("field", bean.getField());
            item.put("oldvalue", bean.getFrom());
            item.put("oldstring", bean.getFromString());
            item.put("newvalue", bean.getTo());
            item.put("newstring", bean.getToString());
            delegator.createValue("ChangeItem", item);
        }
        return changeGroup;
    }
}
