/*
 * Flattens one Category and its optional AutoDistributionRule into a view object. It holds the
 * category's id, name, position and the group, role, issue type and user lists, plus a per-user
 * position map. The lists and map are the references returned by the Category getters, not copies.
 * The rule, if any, is wrapped in a ProjectCategoryDistributionRuleView.
 */
package com.norvonex.jira.attachcategory.rest.view.project;

import com.norvonex.jira.attachcategory.project.entity.AutoDistributionRule;
import com.norvonex.jira.attachcategory.project.entity.Category;

import java.util.List;
import java.util.Map;

public class ProjectCategoryView {
    private int id;
    private String name;
    private int position;
    private List<String> groups;
    private List<Long> roles;
    private List<Long> issueTypes;
    private List<String> users;
    private Map<String, Integer> userPosition;
    private ProjectCategoryDistributionRuleView autoDistributionRule;

    /**
     * category must be non-null. autoDistributionRule may be null, meaning the category has no
     * distribution rule.
     */
    public ProjectCategoryView(Category category, AutoDistributionRule autoDistributionRule) {
        this.id = category.getId();
        this.name = category.getName();
        this.position = category.getPosition();
        this.groups = category.getGroups();
        this.roles = category.getRoles();
        this.issueTypes = category.getIssueTypes();
        this.users = category.getUsers();
        this.userPosition = category.getUserPosition();
        // A missing rule stays null instead of becoming an empty rule view, so callers must check
        // getAutoDistributionRule() for null.
        this.autoDistributionRule = autoDistributionRule != null ? new ProjectCategoryDistributionRuleView(autoDistributionRule) : null;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public List<String> getGroups() {
        return groups;
    }

    public List<Long> getRoles() {
        return roles;
    }

    public List<Long> getIssueTypes() {
        return issueTypes;
    }

    public List<String> getUsers() {
        return users;
    }

    public Map<String, Integer> getUserPosition() {
        return userPosition;
    }

    public ProjectCategoryDistributionRuleView getAutoDistributionRule() {
        return autoDistributionRule;
    }

}
