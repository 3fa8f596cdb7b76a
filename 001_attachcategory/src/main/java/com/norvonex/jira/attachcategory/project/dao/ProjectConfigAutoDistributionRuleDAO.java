package com.norvonex.jira.attachcategory.project.dao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

/**
 * Each call runs in its own Active Objects transaction.
 */
@Transactional
public interface ProjectConfigAutoDistributionRuleDAO {

    List<AOProjectConfigAutoDistributionRule> getAOProjectAutoDistributionRules(long projectId);

    List<AOProjectConfigAutoDistributionRule> getAOProjectAutoDistributionRulesForCategories(long projectId, List<Integer> categoryIds);

    void createRule(long projectId, int categoryId, int ruleTypeId, String ruleValue);

    void deleteRule(long projectId, int categoryId);
    
}
