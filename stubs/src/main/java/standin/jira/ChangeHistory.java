/*
 * Change groups and items sit in insertion-ordered maps and draw ids from one counter starting at
 * 10000, whereas Jira's OfBiz layer gives each entity its own id sequence.
 */
package standin.jira;

import org.ofbiz.core.entity.GenericValue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/* The issues' change history of the Jira stand-in, kept in memory as Jira's rows: "ChangeGroup" (id, issue, author
   (user key), created) and "ChangeItem" (id, group, fieldtype, field, oldvalue, oldstring, newvalue, newstring). */
public class ChangeHistory {
    private final Map<Long, GenericValue> groups = new LinkedHashMap<>();
    private final Map<Long, GenericValue> items = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(10000);

    synchronized GenericValue createGroup(Map<String, Object> fields) {
        Map<String, Object> row = new HashMap<>(fields);
        row.put("id", ids.getAndIncrement());
        if (row.get("created") == null) {
            row.put("created", new Timestamp(System.currentTimeMillis()));
        }
        GenericValue group = new GenericValue("ChangeGroup", row);
        groups.put(group.getLong("id"), group);
        return new GenericValue("ChangeGroup", group);
    }

    synchronized GenericValue createItem(Map<String, Object> fields) {
        Map<String, Object> row = new HashMap<>(fields);
        row.put("id", ids.getAndIncrement());
        GenericValue item = new GenericValue("ChangeItem", row);
        items.put(item.getLong("id"), item);
        return new GenericValue("ChangeItem", item);
    }

    synchronized GenericValue getGroup(Long id) {
        GenericValue group = id == null ? null : groups.get(id);
        return group == null ? null : new GenericValue("ChangeGroup", group);
    }

    synchronized GenericValue getItem(Long id) {
        GenericValue item = id == null ? null : items.get(id);
        return item == null ? null : new GenericValue("ChangeItem", item);
    }

    /* the issue's change groups, oldest first */
    public synchronized List<GenericValue> getChangeGroups(Long issueId) {
        List<GenericValue> list = new ArrayList<>();
        for (GenericValue group : groups.values()) {
            if (issueId != null && issueId.equals(group.getLong("issue"))) {
                list.add(new GenericValue("ChangeGroup", group));
            }
        }
        return list;
    }

    /* the change items of a change group, in the order they were recorded */
    public synchronized List<GenericValue> getChangeItems(Long groupId) {
        List<GenericValue> list = new ArrayList<>();
        for (GenericValue item : items.values()) {
            if (groupId != null && groupId.equals(item.getLong("group"))) {
                list.add(new GenericValue("ChangeItem", item));
            }
        }
        return list;
    }
}
