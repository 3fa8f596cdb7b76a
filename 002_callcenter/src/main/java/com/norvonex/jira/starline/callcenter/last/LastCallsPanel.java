/*
 * Supplies the template context for a panel listing the recent calls of the user whose profile is
 * shown. getContextMap reads the viewer and the profile owner from the request parameters and
 * loads the owner's stored calls. It wraps each call in DisplayLastCall with a formatter for the
 * viewer and puts the list under "calls". Any failure, known or not, is logged and reported to the
 * template through an "error" flag instead of propagating, so the panel still renders.
 */
package com.norvonex.jira.starline.callcenter.last;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.norvonex.jira.starline.callcenter.clients.CallcenterSearcher;
import com.norvonex.jira.starline.callcenter.exceptions.GettingLastCallsException;
import com.norvonex.jira.starline.callcenter.helpers.LinkHelper;
import com.norvonex.jira.starline.callcenter.last.ao.LastCall;
import com.norvonex.jira.starline.callcenter.last.ao.LastCallsStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastCallsPanel implements ContextProvider {
    private static final Logger log = LoggerFactory.getLogger(LastCallsPanel.class);

    private JiraAuthenticationContext authenticationContext;
    private LastCallsStorage lastCallsStorage;
    private DateTimeFormatterFactory dateTimeFormatterFactory;
    private LinkHelper linkHelper;
    private CallcenterSearcher callcenterSearcher;

    public LastCallsPanel(JiraAuthenticationContext context, LastCallsStorage lastCallsStorage, DateTimeFormatterFactory dateTimeFormatterFactory,
                          LinkHelper linkHelper, CallcenterSearcher callcenterSearcher) {
        this.authenticationContext = context;
        this.lastCallsStorage = lastCallsStorage;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.linkHelper = linkHelper;
        this.callcenterSearcher = callcenterSearcher;
    }

    /**
     * No parameters are needed, because all dependencies arrive through the constructor.
     */
    public void init(Map<String, String> params) throws PluginParseException {
    }

    public Map<String, Object> getContextMap(Map params) {
        // Starting from Jira's standard Velocity parameters keeps the common template values
        // present even when the try block fails.
        Map<String, Object> velocityParams = JiraVelocityUtils.createVelocityParams(authenticationContext);
        try {
            // currentUser is the viewer and is used for date formatting and client lookups.
            // profileUser is the owner whose calls are listed, matched by name against the stored
            // operator.
            User currentUser = (User) params.get("currentUser");
            User profileUser = (User) params.get("profileUser");
            // Dates are rendered according to the viewer's own formatting preferences.
            DateTimeFormatter formatter = dateTimeFormatterFactory.formatter().forUser(currentUser);
            List<DisplayLastCall> displayLastCalls = new ArrayList<DisplayLastCall>();
            for (LastCall call : lastCallsStorage.getLastCalls(profileUser.getName())) {
                displayLastCalls.add(new DisplayLastCall(call, callcenterSearcher, formatter, linkHelper, currentUser));
            }
            // These entries are put only after every call is wrapped, so on error neither "calls"
            // nor "user" is set and the template must check "error" first.
            velocityParams.put("calls", displayLastCalls);
            velocityParams.put("user", currentUser);
        } catch (GettingLastCallsException e) {
            log.error("Error getting last calls", e);
            velocityParams.put("error", true);
        } catch (Exception e) {
            log.error("Unknown exception when receiving last calls", e);
            velocityParams.put("error", true);
        }
        return velocityParams;
    }
}
