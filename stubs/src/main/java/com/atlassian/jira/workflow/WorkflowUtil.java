package com.atlassian.jira.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.WorkflowContext;

import java.util.Map;

/* Stand-in for Jira's WorkflowUtil (stubs/): the user running a transition, from the "context" WorkflowContext of the
   transient variables (its caller is the user key). */
public final class WorkflowUtil {
    private WorkflowUtil() {
    }

    public static ApplicationUser getCallerUser(Map transientVars) {
        Object context = transientVars == null ? null : transientVars.get("context");
        if (!(context instanceof WorkflowContext)) {
            return null;
        }
        String callerKey = ((WorkflowContext) context).getCaller();
        return callerKey == null ? null : ComponentAccessor.getUserManager().getUserByKey(callerKey);
    }
}
