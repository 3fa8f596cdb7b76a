/*
 * Maps support operators to SIP numbers, which are stored as a user property under the configured
 * key. getOperatorsSips collects the numbers of every support-group member. getSip returns one
 * user's number, but only after ConditionsHelper confirms that user is in the support group.
 */
package com.norvonex.jira.starline.callcenter.helpers;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class OperatorsHelper {
    private UserManager userManager;
    private GroupManager groupManager;
    private UserPropertyManager propertyManager;
    private OperatingSettings settings;
    private ConditionsHelper conditionsHelper;

    public OperatorsHelper(UserManager userManager, GroupManager groupManager, UserPropertyManager propertyManager, SettingsHelper settingsHelper, ConditionsHelper conditionsHelper) {
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.propertyManager = propertyManager;
        this.settings = settingsHelper.getOperatingSettings();
        this.conditionsHelper = conditionsHelper;
    }


    /**
     * Members without the property are left out. Two operators sharing a number produce a single
     * entry, and the HashSet gives no order.
     */
    public Set<String> getOperatorsSips() {
        Group group = settings.getSupportGroup();
        List<ApplicationUser> usersInGroup = ApplicationUsers.from(groupManager.getUsersInGroup(group));
        if (usersInGroup != null) {
            Set<String> sips = new HashSet<String>(usersInGroup.size());
            for (ApplicationUser operator : usersInGroup) {
                String sipNumber = getSipNumber(operator);
                if (sipNumber != null)
                    sips.add(sipNumber);
            }
            return sips;
        }
        // Reached only when the converted member list is null; an empty set is returned rather
        // than null.
        return Collections.emptySet();
    }

    @Nullable
    public String getSip(String name) {
        // A lookup that finds no user yields null through the null check in the overload below.
        return getSip(userManager.getUserByName(name));
    }

    @Nullable
    public String getSip(ApplicationUser user) {
        if (user != null && conditionsHelper.isSupportUser(user))
            return getSipNumber(user);
        return null;
    }

    @Nullable
    private String getSipNumber(ApplicationUser user) {
        PropertySet propertySet = propertyManager.getPropertySet(user);
        // The property is read as a string; a null result means no number and is skipped by the
        // caller.
        return propertySet.getString(settings.getSipProperty());
    }
}
