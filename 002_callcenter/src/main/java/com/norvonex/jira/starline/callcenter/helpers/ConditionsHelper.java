/*
 * Answers role and project checks against the operating settings. Users are tested for membership
 * in the configured support group or the support leads group through GroupManager, and a project
 * is compared with the configured support project.
 */
package com.norvonex.jira.starline.callcenter.helpers;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

public class ConditionsHelper {
    private OperatingSettings settings;
    private GroupManager groupManager;

    public ConditionsHelper(GroupManager groupManager, SettingsHelper settingsHelper) {
        this.groupManager = groupManager;
        settings = settingsHelper.getOperatingSettings();
    }

    public boolean isSupportUser(User user) {
        // Converts the crowd User to an ApplicationUser and applies the same support-group check.
        return isSupportUser(ApplicationUsers.from(user));
    }

    public boolean isSupportUser(ApplicationUser user) {
        return isUserInGroup(user, settings.getSupportGroup());
    }

    public boolean isSupportLead(ApplicationUser user) {
        return isUserInGroup(user, settings.getSupportGroupLeads());
    }

    public boolean isSupportProject(Project project) {
        // A null project is never the support project; otherwise the result depends on equality
        // with the configured project object.
        return project != null && project.equals(settings.getSupportProject());
    }

    private boolean isUserInGroup(ApplicationUser user, Group group) {
        // Membership is checked on the directory user behind the ApplicationUser.
        return groupManager.isUserInGroup(user.getDirectoryUser(), group);
    }
}
