/*
 * Base web-fragment condition. It hides the fragment unless the license service reports a featured
 * license. It then picks a user, either the one passed in or else the logged-in user from the
 * authentication context, and leaves the role check to the subclass. When there is no user at all,
 * the result is false.
 */
package com.norvonex.jira.starline.callcenter.conditions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.starline.callcenter.helpers.ConditionsHelper;
import com.norvonex.jira.starline.callcenter.license.LicenseService;

import java.util.Objects;

public abstract class CallcenterCondition extends AbstractWebCondition {

    private LicenseService licenseService;
    private JiraAuthenticationContext context;
    protected ConditionsHelper conditionsHelper;

    protected CallcenterCondition(LicenseService licenseService,
                                  JiraAuthenticationContext context,
                                  ConditionsHelper conditionsHelper) {
        this.licenseService = licenseService;
        this.context = context;
        this.conditionsHelper = conditionsHelper;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        if (!licenseService.isFeaturedLicense()) {
            return false;
        }
        if (Objects.nonNull(user)) {
            return shouldDisplay(user);
        } else {
            final ApplicationUser contextUser = context.getUser();
            // The nonNull check short-circuits, so the subclass hook is never called with a null
            // user.
            return Objects.nonNull(contextUser) && shouldDisplay(contextUser);
        }
    }

    /**
     * Subclasses decide visibility by role and receive only non-null users that have already
     * passed the license check.
     */
    public abstract boolean shouldDisplay(ApplicationUser user);
}
