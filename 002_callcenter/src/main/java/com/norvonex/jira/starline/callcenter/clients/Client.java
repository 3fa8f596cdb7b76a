/*
 * Holds a client looked up by number: one constructor builds a found client with a summary and
 * fields, the other a not-found client that has only a task link.
 */
package com.norvonex.jira.starline.callcenter.clients;

import java.util.List;

public class Client {
    private String number;
    private String summary;
    private String profileLink;
    private String taskLink;
    private List<ClientField> fields;
    private boolean found;

    public Client(String number, String summary, List<ClientField> fields) {
        this.number = number;
        this.summary = summary;
        this.fields = fields;
        found = true;
    }

    public Client(String number, String issueURL) {
        this.number = number;
        this.taskLink = issueURL;
        found = false;
    }

    public void setTaskLink(String taskLink) {
        this.taskLink = taskLink;
    }

    /**
     * The result depends only on whether summary is non-null, so the second constructor always
     * yields false, and so does the first one when it is given a null summary.
     */
    public Boolean isFound() {
        return summary != null;
    }

    public String getSummary() {
        return summary;
    }

    public String getProfileLink() {
        return profileLink;
    }

    public void setProfileLink(String profileLink) {
        this.profileLink = profileLink;
    }

    public List<ClientField> getFields() {
        return fields;
    }
}
