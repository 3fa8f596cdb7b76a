/*
 * Stores copies of issues by id, so callers change stored state only through store and
 * updateIssue; search tests each issue against the query's clause tree.
 */
package standin.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SortOrder;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/* Issues of the Jira stand-in: storage, update with its IssueEvent, and search by the JQL clauses the plug-ins build. */
public class Issues implements IssueManager, SearchService {
    private final Map<Long, HostIssue> issues = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(10000);
    private final CustomFields customFields;
    private final EventPublisher eventPublisher;

    public Issues(CustomFields customFields, EventPublisher eventPublisher) {
        this.customFields = customFields;
        this.eventPublisher = eventPublisher;
    }

    public HostIssue newIssue(HostProject project, HostIssueType issueType, HostIssueType status, Date created) {
        return new HostIssue(null, null, project, issueType, status, new Timestamp(created.getTime()));
    }

    /* stores a new issue (which gets its id and key); with a user, fires the issue created event as Jira does */
    public HostIssue store(HostIssue issue, HostUser user) {
        issue.setId(ids.getAndIncrement());
        issue.setKey(issue.getProjectObject().nextIssueKey());
        issues.put(issue.getId(), issue.copy());
        if (user != null) {
            eventPublisher.publish(new IssueEvent(getIssueObject(issue.getId()), user, com.atlassian.jira.event.type.EventType.ISSUE_CREATED_ID));
        }
        return issue;
    }

    public List<HostIssue> getIssues() {
        List<HostIssue> list = new ArrayList<>();
        for (HostIssue issue : issues.values()) {
            list.add(issue.copy());
        }
        list.sort(Comparator.comparing(HostIssue::getId));
        return list;
    }

    @Override
    public HostIssue getIssueObject(String key) {
        for (HostIssue issue : issues.values()) {
            if (issue.getKey().equalsIgnoreCase(key)) {
                return issue.copy();
            }
        }
        return null;
    }

    @Override
    public HostIssue getIssueObject(Long id) {
        HostIssue issue = id == null ? null : issues.get(id);
        return issue == null ? null : issue.copy();
    }

    @Override
    public Issue updateIssue(User user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
        HostIssue changed = ((HostIssue) issue).copy();
        changed.setUpdated(new Timestamp(System.currentTimeMillis()));
        issues.put(changed.getId(), changed);
        if (eventDispatchOption.isEventBeingSent()) {
            eventPublisher.publish(new IssueEvent(changed.copy(), user, eventDispatchOption.getEventTypeId()));
        }
        return changed.copy();
    }

    /* as in Jira's default workflow, a closed issue cannot be edited */
    @Override
    public boolean isEditable(Issue issue) {
        return issue != null && (issue.getStatusObject() == null || !"Closed".equalsIgnoreCase(issue.getStatusObject().getName()));
    }

    @Override
    public List<Long> getIssueIdsForProject(Long projectId) {
        List<Long> ids = new ArrayList<>();
        for (HostIssue issue : issues.values()) {
            if (issue.getProjectObject().getId().equals(projectId)) {
                ids.add(issue.getId());
            }
        }
        ids.sort(null);
        return ids;
    }

    @Override
    public long getIssueCountForProject(Long projectId) {
        return getIssueIdsForProject(projectId).size();
    }

    @Override
    public SearchResults search(User searcher, Query query, PagerFilter pager) throws SearchException {
        List<Issue> found = new ArrayList<>();
        for (HostIssue issue : getIssues()) {
            if (matches(query.getWhereClause(), issue)) {
                found.add(issue);
            }
        }
        OrderBy orderBy = query.getOrderByClause();
        if (orderBy != null && "updated".equals(orderBy.getField())) {
            Comparator<Issue> byUpdated = Comparator.comparing(i -> ((HostIssue) i).getUpdated());
            found.sort(orderBy.getOrder() == SortOrder.DESC ? byUpdated.reversed() : byUpdated);
        }
        return new SearchResults(new ArrayList<>(found.subList(0, Math.min(pager.getMax(), found.size()))), found.size());
    }

    private boolean matches(Clause clause, HostIssue issue) throws SearchException {
        if (clause == null) {
            return true;
        }
        if (clause instanceof AndClause || clause instanceof OrClause) {
            boolean and = clause instanceof AndClause;
            for (Clause part : clause.getClauses()) {
                if (matches(part, issue) != and) {
                    return !and;
                }
            }
            return and;
        }
        TerminalClause terminal = (TerminalClause) clause;
        List<Object> values = terminal.getValues();
        // The clause's operator is not read: updated always means later than the value, and Jira's
        // other operators are not told apart.
        switch (terminal.getName().toLowerCase(Locale.ROOT)) {
            case "project":
                HostProject project = issue.getProjectObject();
                return values.contains(String.valueOf(project.getId())) || values.contains(project.getKey()) || values.contains(project.getName());
            case "status":
                for (Object value : values) {
                    if (issue.getStatusObject().getName().equalsIgnoreCase(String.valueOf(value))) {
                        return true;
                    }
                }
                return false;
            case "updated":
                return issue.getUpdated().after((Date) values.get(0));
            case "summary":
                return textMatches(issue.getSummary(), values.get(0));
            case "description":
                return textMatches(issue.getDescription(), values.get(0));
            default:
                CustomField field = customFields.getCustomFieldObjectByName(terminal.getName());
                if (field == null) {
                    throw new SearchException("Field '" + terminal.getName() + "' does not exist or you do not have permission to view it.");
                }
                Object value = issue.getCustomFieldValue(field);
                return value != null && textMatches(value.toString(), values.get(0));
        }
    }

    /* "~": every word of the query is a word of the text, ignoring case */
    private static boolean textMatches(String text, Object query) {
        // There is no stemming or wildcard matching as in Jira's text search: "runs" does not
        // match "run".
        if (text == null) {
            return false;
        }
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        for (String word : String.valueOf(query).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty() && !words.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
