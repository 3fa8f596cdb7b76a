/*
 * Column names shared by the entity annotations and the storage queries, so the query strings and
 * the mapped columns stay in step.
 */
package com.norvonex.jira.starline.callcenter.last.ao;

public class AOFieldNames {
    public static final String OPERATOR = "OPERATOR";
    public static final String CALL_ID = "CALL_ID";
    public static final String DIRECTION = "DIRECTION";
    public static final String DATE_RECEIVED = "DATE_RECEIVED";
    public static final String CLIENT_NUMBER = "CLIENT_NUMBER";
    public static final String ISSUE_KEY = "ISSUE_KEY";
    public static final String CALL = "CALL";
}
