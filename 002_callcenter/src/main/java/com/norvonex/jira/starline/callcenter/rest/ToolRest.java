/*
 * Serves GET endpoints under /tool for the call center's browser side. They return a token plus
 * WebSocket address for an operator, client details and issue lists looked up by phone number, and
 * run a lead-only update on a client's last issue. Lookups go through CallcenterSearcher as the
 * current Jira user, and results are serialized with Gson. Every reply is HTTP 200, with success
 * carried in the JSON.
 */
package com.norvonex.jira.starline.callcenter.rest;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.norvonex.jira.starline.callcenter.clients.CallcenterSearcher;
import com.norvonex.jira.starline.callcenter.clients.ClientTask;
import com.norvonex.jira.starline.callcenter.exceptions.NotFoundFieldException;
import com.norvonex.jira.starline.callcenter.helpers.ConditionsHelper;
import com.norvonex.jira.starline.callcenter.helpers.SettingsHelper;
import com.norvonex.jira.starline.callcenter.operators.SecurityService;
import com.norvonex.jira.starline.callcenter.settings.ConnectionSettings;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/tool")
public class ToolRest {

    private static final Logger log = LoggerFactory.getLogger(ToolRest.class);

    private ConnectionSettings settings;
    private JiraAuthenticationContext context;
    private SecurityService securityService;
    private CallcenterSearcher callcenterSearcher;
    private DateTimeFormatterFactory dateTimeFormatterFactory;
    private ConditionsHelper conditionsHelper;
    private IssueManager issueManager;

    private Gson gson = new Gson();

    public ToolRest(SecurityService securityService, CallcenterSearcher callcenterSearcher, SettingsHelper settingsHelper,
			JiraAuthenticationContext jiraAuthenticationContext, DateTimeFormatterFactory dateTimeFormatterFactory,
			ConditionsHelper conditionsHelper, IssueManager issueManager) {
        super();
        this.securityService = securityService;
        this.callcenterSearcher = callcenterSearcher;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.conditionsHelper = conditionsHelper;
        this.issueManager = issueManager;
        this.settings = settingsHelper.getConnectionSettings();
        this.context = jiraAuthenticationContext;
    }

    @GET
    @Path("token")
    public Response getToken(@QueryParam("operator") String operator) {
        // A null token yields an AuthResponse holding only success false. Otherwise the token is
        // paired with the WebSocket URL built by ConnectionSettings.
        String token = securityService.getToken(operator);
        AuthResponse authResponse;
        if (token != null) {
            authResponse = new AuthResponse(token, settings.getWebSocketUrl(), true);
        } else {
            authResponse = new AuthResponse(false);
        }
        return Response.ok(gson.toJson(authResponse)).build();
    }

    @GET
    @Path("renderinfo")
    public Response getRenderingInfo(@QueryParam("number") String telephone) throws NotFoundFieldException {
        // NotFoundFieldException from the client search is not caught here and propagates out of
        // the method.
        return Response.ok(gson.toJson(callcenterSearcher.searchClient(telephone, context.getUser().getDirectoryUser()))).build();
    }

    @GET
    @Path("clientissues")
    public Response getClientIssues(@QueryParam("number") String telephone) {
    	User currentUser = context.getUser().getDirectoryUser();
		// The formatter is bound to the current user, so each ClientTask formats dates with that
		// user's settings.
		final DateTimeFormatter formatter = dateTimeFormatterFactory.formatter().forUser(currentUser);
        // Lists.transform returns a lazy view, so ClientTask objects are built while Gson walks
        // the list in toJson, not at this line.
        List<ClientTask> clientTasks = 
        		Lists.transform(callcenterSearcher.searchIssues(telephone, currentUser), new Function<Issue, ClientTask>(){
					public ClientTask apply(Issue issue) {
						return new ClientTask(issue, formatter);
					}
        });
    	return Response.ok(gson.toJson(clientTasks)).build();
    }
    
    @GET
    @Path("deletemissed")
    public Response deleteMissedCall(@QueryParam("number") String client) throws SearchException  {
    	final ApplicationUser user = context.getUser();
    	// Non-leads skip the search entirely and get success false.
    	boolean success = conditionsHelper.isSupportLead(user);
    	if (success) {
	    	// Only the most recent issue for the number is touched. When none is found, the reply
	    	// is success false even for a lead.
	    	Issue lastIssue = callcenterSearcher.getLastIssue(client, user.getDirectoryUser());
	        if (lastIssue != null) {
	            updateIssue(user, lastIssue);
	            log.debug("Missed call " + client + ": Deleted");
	        } else{
	        	return Response.ok(gson.toJson(new RestResponse(false))).build(); 
	        }
    	}
        return Response.ok(gson.toJson(new RestResponse(success))).build();
    }

	/**
	 * Reloads the issue as a MutableIssue and saves it with a trailing space appended to the
	 * description. This stores an update and dispatches ISSUE_UPDATED with mail sending off. A
	 * null description becomes " ".
	 */
	private void updateIssue(ApplicationUser user, Issue lastIssue) {
		MutableIssue issue = issueManager.getIssueObject(lastIssue.getId());
		issue.setDescription(StringUtils.defaultString(issue.getDescription()) + " ");
		issueManager.updateIssue(user.getDirectoryUser(), issue, EventDispatchOption.ISSUE_UPDATED, false);
	}
}
