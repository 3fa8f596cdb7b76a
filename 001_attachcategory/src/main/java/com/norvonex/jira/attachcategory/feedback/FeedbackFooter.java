/*
 * Renders a feedback panel as the Jira page footer from a Velocity template, filling in the
 * logged-in user's email address. Full and small footer requests both call the same render method,
 * so both variants produce identical HTML. The authentication context is read on each render, so
 * the address always belongs to whoever is logged in for the current request.
 */
package com.norvonex.jira.attachcategory.feedback;

import com.atlassian.jira.plugin.navigation.FooterModuleDescriptor;
import com.atlassian.jira.plugin.navigation.PluggableFooter;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.velocity.VelocityManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

public class FeedbackFooter implements PluggableFooter {

    private final VelocityManager velocityManager;
    private final JiraAuthenticationContext authenticationContext;

    public FeedbackFooter(VelocityManager velocityManager, JiraAuthenticationContext authenticationContext) {
        this.velocityManager = velocityManager;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void init(FooterModuleDescriptor footerModuleDescriptor) {
    }

    @Override
    public String getFullFooterHtml(HttpServletRequest request) {
        return doRenderFeedbackPanel(request);
    }

    @Override
    public String getSmallFooterHtml(HttpServletRequest request) {
        return doRenderFeedbackPanel(request);
    }

    private String doRenderFeedbackPanel(HttpServletRequest request) {
        Map<String, Object> context = new HashMap<>();
        // Anonymous visitors get an empty string rather than a missing key, so the template always
        // receives a userEmail value.
        context.put("userEmail", getCurrentUser().map(ApplicationUser::getEmailAddress).orElse(""));

        return velocityManager.getEncodedBody("vm/feedback/", "feedback-panel.vm", "UTF-8", context);
    }

    private Optional<ApplicationUser> getCurrentUser() {
        return Optional.ofNullable(authenticationContext.getLoggedInUser());
    }
}
