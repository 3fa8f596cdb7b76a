/*
 * Active Objects entity for one link between a stored call and an issue key. The CALL column
 * references the owning LastCall, which lists these rows through its one-to-many accessor.
 */
package com.norvonex.jira.starline.callcenter.last.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Table;

@Table("ISSUES_WITH_CALL")
public interface IssueWithCall extends Entity {

    @Mutator(AOFieldNames.CALL)
    void setCall(LastCall call);

    @Accessor(AOFieldNames.CALL)
    LastCall getCall();

    @Mutator(AOFieldNames.ISSUE_KEY)
    void setIssueKey(String key);

    @Accessor(AOFieldNames.ISSUE_KEY)
    String getIssueKey();

}
