/*
 * Builds HTML anchors for issues. A key is looked up through IssueManager and turned into a link
 * to base URL + "/browse/" + key, with the issue summary as its text. Both the href and the text
 * are HTML-escaped.
 */
package com.norvonex.jira.starline.callcenter.helpers;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

public class LinkHelper {
    /**
     * The href is single-quoted, so the escaping of ' below stops a value from closing the
     * attribute.
     */
    private static final String ISSUE_URL_PATTERN = "<a href='%s'>%s</a>";
    private IssueManager issueManager;
    private String issueBaseUrl;

    public LinkHelper(IssueManager issueManager, ApplicationProperties applicationProperties) {
        this.issueManager = issueManager;
        this.issueBaseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL) + "/browse/";
    }

    public String getLinkIssueByKey(String key) {
        Issue issue = issueManager.getIssueObject(key);
        String url = "";
        // An unknown key gives an empty string, not null.
        if (issue != null) url = getSimpleLink(issueBaseUrl + key, issue.getSummary());
        return url;
    }

    public String getSimpleLink(String url, String title) {
        return String.format(ISSUE_URL_PATTERN, escapeHtml(url), escapeHtml(title));
    }

    private static String escapeHtml(String text) {
        // A null title stays null, and String.format then prints it as "null" in the anchor text.
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
