package com.atlassian.jira.ofbiz;

import com.atlassian.jira.exception.DataAccessException;
import org.ofbiz.core.entity.GenericValue;

import java.util.List;
import java.util.Map;

/* Stand-in for Jira's OfBizDelegator (stubs/): rows of Jira's own entities (e.g. "FileAttachment", "ChangeGroup"). */
public interface OfBizDelegator {
    GenericValue findById(String entityName, Long id) throws DataAccessException;

    GenericValue createValue(String entityName, Map<String, Object> fields) throws DataAccessException;

    void store(GenericValue value) throws DataAccessException;

    List<GenericValue> getRelated(String relationName, GenericValue value) throws DataAccessException;
}
