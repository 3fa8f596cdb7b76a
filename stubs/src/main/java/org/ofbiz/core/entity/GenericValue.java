package org.ofbiz.core.entity;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.ofbiz.OfBizDelegator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/* Stand-in for OfBiz's GenericValue (stubs/): one row of an entity (field name to value); store() writes it back through
   the host's OfBizDelegator. */
public class GenericValue extends LinkedHashMap<String, Object> {
    private final String entityName;

    public GenericValue(String entityName, Map<String, ?> fields) {
        super(fields);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * This stub converts any Number and parses other values as text. OfBiz's getLong simply casts
     * the stored value to Long.
     */
    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    /* the related rows, e.g. "ChildChangeItem" of a "ChangeGroup" */
    public List<GenericValue> getRelated(String relationName) throws GenericEntityException {
        try {
            return ComponentAccessor.getComponent(OfBizDelegator.class).getRelated(relationName, this);
        } catch (DataAccessException e) {
            throw new GenericEntityException(e.getMessage(), e);
        }
    }

    public void store() throws GenericEntityException {
        OfBizDelegator delegator = ComponentAccessor.getComponent(OfBizDelegator.class);
        if (delegator == null) {
            throw new GenericEntityException("No entity store for " + entityName);
        }
        try {
            delegator.store(this);
        } catch (DataAccessException e) {
            throw new GenericEntityException(e.getMessage(), e);
        }
    }
}
