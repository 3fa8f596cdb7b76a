/*
 * Mutable category configuration with two constructors. The name-only constructor creates an
 * unsaved category: its id stays null, its default flag false, and it gets an empty issue type
 * list, empty access restrictions and a fresh auto-distribution object. The full constructor, used
 * by FacadeTransformer when reading a scheme, stores every argument by reference.
 */
package com.norvonex.jira.attachcategory.facade.entity.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.ArrayList;
import java.util.List;

public class CategoryConfigImpl implements CategoryConfig {

    private Integer id;
    /**
     * Backs isDefault(), and can only be set through the full constructor.
     */
    private boolean basic;
    private String name;
    private List<IssueType> issueTypes;
    private AccessRestrictions accessRestrictions;
    private AutoDistribution autoDistribution;

    /**
     * The id is left null here, and toCategoryEntity passes that null straight to the entity
     * builder.
     */
    public CategoryConfigImpl(String name) {
        this.name = name;
        this.issueTypes = new ArrayList<>();
        this.accessRestrictions = new AccessRestrictionsImpl();
        this.autoDistribution = new AutoDistributionImpl();
    }

    /**
     * The int id is boxed into the Integer field. List and restriction arguments are shared, not
     * copied.
     */
    public CategoryConfigImpl(int id, boolean basic, String name, List<IssueType> issueTypes, AccessRestrictions accessRestrictions, AutoDistribution autoDistribution) {
        this.id = id;
        this.basic = basic;
        this.name = name;
        this.issueTypes = issueTypes;
        this.accessRestrictions = accessRestrictions;
        this.autoDistribution = autoDistribution;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public boolean isDefault() {
        return basic;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public List<IssueType> getIssueTypes() {
        return issueTypes;
    }

    @Override
    public void setIssueTypes(List<IssueType> issueTypes) {
        this.issueTypes = issueTypes;
    }

    @Override
    public AccessRestrictions getAccessRestrictions() {
        return accessRestrictions;
    }

    @Override
    public void setAccessRestrictions(AccessRestrictions accessRestrictions) {
        this.accessRestrictions = accessRestrictions;
    }

    @Override
    public AutoDistribution getAutoDistribution() {
        return autoDistribution;
    }

    @Override
    public void setAutoDistribution(AutoDistribution autoDistribution) {
        this.autoDistribution = autoDistribution;
    }
}
