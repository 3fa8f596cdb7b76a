/*
 * Shows the fragment only to users the conditions helper counts as support users, and only after
 * the base class's license and user checks pass.
 */
package com.norvonex.jira.starline.callcenter.conditions;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.starline.callcenter.helpers.ConditionsHelper;
import com.norvonex.jira.starline.callcenter.license.LicenseService;

public class SupportUserCondition extends CallcenterCondition {

    protected SupportUserCondition(LicenseService licenseService, JiraAuthenticationContext context, ConditionsHelper conditionsHelper) {
        super(licenseService, context, conditionsHelper);
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user) {
        return conditionsHelper.isSupportUser(user);
    }
}
