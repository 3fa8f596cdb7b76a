/*
 * Active Objects entity for one recorded call, holding the operator, direction, client number,
 * receive time and an optional issue key, all copied from operator status when saved.
 */
package com.norvonex.jira.starline.callcenter.last.ao;

import com.norvonex.jira.starline.callcenter.operators.CallDirection;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("LAST_CALLS")
public interface LastCall extends Entity {

    /**
     * Indexed because both the linking step and the existence check look calls up by this id.
     */
    @Indexed
    @Mutator(AOFieldNames.CALL_ID)
    void setCallId(String callId);

    @Accessor(AOFieldNames.CALL_ID)
    String getCallId();

    @Mutator(AOFieldNames.DIRECTION)
    void setDirection(CallDirection direction);

    @Accessor(AOFieldNames.DIRECTION)
    CallDirection getDirection();

    @Mutator(AOFieldNames.DATE_RECEIVED)
    void setDateReceived(Date dateReceived);

    @Accessor(AOFieldNames.DATE_RECEIVED)
    Date getDateReceived();

    /**
     * Indexed for the per-operator query that lists recent calls.
     */
    @Indexed
    @Mutator(AOFieldNames.OPERATOR)
    void setOperator(String operator);

    @Accessor(AOFieldNames.OPERATOR)
    String getOperator();

    @Mutator(AOFieldNames.CLIENT_NUMBER)
    void setClientNumber(String client);

    @Accessor(AOFieldNames.CLIENT_NUMBER)
    String getClientNumber();

    @Mutator(AOFieldNames.ISSUE_KEY)
    void setIssueKey(String key);

    @Accessor(AOFieldNames.ISSUE_KEY)
    String getIssueKey();

    /**
     * Returns the IssueWithCall rows whose CALL column refers to this record.
     */
    @OneToMany
    IssueWithCall[] getIssuesWithCall();

}
