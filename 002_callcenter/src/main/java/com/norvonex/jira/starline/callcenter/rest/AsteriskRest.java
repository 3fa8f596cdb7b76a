/*
 * Exposes two GET endpoints under /asterisk. One dials a client from the current user's SIP line,
 * and the other pauses or unpauses an operator's line through AsteriskService. Both always answer
 * HTTP 200 with a Gson-serialized RestResponse, so callers must read its success flag and message,
 * not the status code. OperatingSettings is fetched once at construction and supplies the
 * user-facing failure texts.
 */
package com.norvonex.jira.starline.callcenter.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.google.gson.Gson;
import com.norvonex.jira.starline.callcenter.asterisk.AsteriskService;
import com.norvonex.jira.starline.callcenter.exceptions.AsteriskNoConnectionException;
import com.norvonex.jira.starline.callcenter.helpers.ConditionsHelper;
import com.norvonex.jira.starline.callcenter.helpers.SettingsHelper;
import com.norvonex.jira.starline.callcenter.operators.OperatorService;
import com.norvonex.jira.starline.callcenter.operators.OperatorStatus;
import com.norvonex.jira.starline.callcenter.operators.Status;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.response.ManagerResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/asterisk")
public class AsteriskRest {
	
	public static final Logger log = LoggerFactory.getLogger(AsteriskRest.class);

	private AsteriskService asteriskService;
	private OperatorService operatorService;
	private JiraAuthenticationContext context;
	private OperatingSettings settings;
	private ConditionsHelper conditionsHelper;
	private Gson gson = new Gson();

	public AsteriskRest(AsteriskService asteriskService,
			OperatorService operatorService,
			JiraAuthenticationContext jiraAuthenticationContext,
			SettingsHelper settingsHelper,
			ConditionsHelper conditionsHelper) {
		this.asteriskService = asteriskService;
		this.operatorService = operatorService;
		this.context = jiraAuthenticationContext;
		// Settings are read once here, and the same instance serves the busy and failed-call
		// message getters used by call.
		this.settings = settingsHelper.getOperatingSettings();
		this.conditionsHelper = conditionsHelper;
	}

	@GET
	@Path("call")
	public Response call(@QueryParam("client") String client, 
			@QueryParam("issueKey") String issueKey) {
		String sip = null;
		// A client who is already ringing is rejected with the busy message before any SIP lookup
		// or dialing.
		if ( ! operatorService.isClientRinging (client)) {
			sip = operatorService.getSip (context.getUser());
			try {
				if (sip != null) {
					log.debug ("Sip " + sip + ": Outgoing call, " + client);
					// The operator status is set to RING_OUTBOX, with the client and issue key,
					// before the dial request is sent to Asterisk.
					OperatorStatus operatorStatus = new OperatorStatus(Status.RING_OUTBOX, client, issueKey);
					operatorService.updateStatusSip(sip, operatorStatus);
					ManagerResponse managerResponse = asteriskService.call(sip, client);
					log.debug (managerResponse.toString());
					// An Asterisk response of "Error" is turned into a RuntimeException, as is a
					// missing SIP for the user. Both land in the catch below and end in the
					// failed-call message.
					if ("Error".equals(managerResponse.getResponse())) 
						throw new RuntimeException ();
					else {
						return Response.ok(gson.toJson( new RestResponse (true)) ).build();
					}
				}
				else 
					throw new RuntimeException ();
			} catch (AsteriskNoConnectionException | IOException | TimeoutException | RuntimeException e) {
				log.error ("Sip " + sip + ": Error call, " + client, e);
			}
		} else {
			return Response.ok(gson.toJson( new RestResponse (false, settings.getClientBusyMessage())) ).build();
		}
		
		// Reached only after a caught failure, because the success path returns inside the try.
		return Response.ok(gson.toJson(new RestResponse(false, settings.getFailedCallMessage()))).build();
	}

	@GET
	@Path("pause")
	public Response operatorPause(@QueryParam("operator") String operatorName, @QueryParam("pause") boolean pause) {
		// Only the named operator or a support lead may change the pause state; anyone else gets
		// success false with no message.
		if ( ! context.getUser().getName().equals(operatorName) && ! conditionsHelper.isSupportLead(context.getUser()))
			return Response.ok(gson.toJson(new RestResponse(false))).build();
		try {
			String sip = operatorService.getSip(operatorName);
			// An operator without a SIP still gets success true, and nothing is sent to Asterisk.
			if (sip != null) {
				if (pause)
					asteriskService.pauseSip(sip);
				else
					asteriskService.unPauseSip(sip);
			}
			return Response.ok(gson.toJson(new RestResponse(true))).build();
		} catch (IOException | TimeoutException e) {
			// On an Asterisk I/O error or timeout, the exception message becomes the response
			// message.
			return Response.ok(gson.toJson(new RestResponse(false, e.getMessage()))).build();
		}
	}

}
