/*
 * Uses outside those listed above make each method throw DataAccessException, where Jira's
 * delegator reads and writes any entity in its database.
 */
package standin.jira;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import org.ofbiz.core.entity.GenericValue;

import java.util.List;
import java.util.Map;

/* Jira's entity rows the plug-ins reach through OfBiz: "FileAttachment" (read; store() writes a changed file name back),
   "Issue" (read), "ChangeGroup" and "ChangeItem" (created by ChangeLogUtils, read). */
public class HostOfBizDelegator implements OfBizDelegator {
    private final Attachments attachments;
    private final Issues issues;
    private final ChangeHistory changeHistory;

    public HostOfBizDelegator(Attachments attachments, Issues issues, ChangeHistory changeHistory) {
        this.attachments = attachments;
        this.issues = issues;
        this.changeHistory = changeHistory;
    }

    @Override
    public GenericValue findById(String entityName, Long id) throws DataAccessException {
        switch (entityName) {
            case "FileAttachment":
                return attachments.getRow(id);
            case "Issue":
                HostIssue issue = issues.getIssueObject(id);
                return issue == null ? null : issue.getGenericValue();
            case "ChangeGroup":
                return changeHistory.getGroup(id);
            case "ChangeItem":
                return changeHistory.getItem(id);
            default:
                throw new DataAccessException("The stand-in keeps no " + entityName + " rows");
        }
    }

    @Override
    public GenericValue createValue(String entityName, Map<String, Object> fields) throws DataAccessException {
        switch (entityName) {
            case "ChangeGroup":
                if (fields.get("issue") == null || issues.getIssueObject(((Number) fields.get("issue")).longValue()) == null) {
                    throw new DataAccessException("A change group needs an existing issue");
                }
                return changeHistory.createGroup(fields);
            case "ChangeItem":
                if (fields.get("group") == null || changeHistory.getGroup(((Number) fields.get("group")).longValue()) == null) {
                    throw new DataAccessException("A change item needs an existing change group");
                }
                return changeHistory.createItem(fields);
            default:
                throw new DataAccessException("The stand-in cannot create " + entityName + " rows");
        }
    }

    @Override
    public void store(GenericValue value) throws DataAccessException {
        if (!"FileAttachment".equals(value.getEntityName())) {
            throw new DataAccessException("The stand-in cannot store " + value.getEntityName() + " rows");
        }
        attachments.storeRow(value);
    }

    /* Jira's related rows: a change group's "ChildChangeItem"s */
    @Override
    public List<GenericValue> getRelated(String relationName, GenericValue value) throws DataAccessException {
        if ("ChildChangeItem".equals(relationName) && "ChangeGroup".equals(value.getEntityName())) {
            return changeHistory.getChangeItems(value.getLong("id"));
        }
        throw new DataAccessException("The stand-in knows no relation " + relationName + " of " + value.getEntityName());
    }
}
