/*
 * Reads, creates and deletes auto-distribution rule rows through ActiveObjects, always filtered by
 * project id and optionally by a set of category ids. Both read methods stream the matching rows
 * into a new list instead of loading them as an array. createRule stores a combined
 * project-and-category key next to the separate columns, and deleteRule removes every row for one
 * project and category pair. The injected ActiveObjects handle is the only state.
 */
package com.norvonex.jira.attachcategory.project.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.jira.attachcategory.util.AOUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

public class DefaultProjectConfigAutoDistributionRuleDAO implements ProjectConfigAutoDistributionRuleDAO {

    private ActiveObjects ao;

    public DefaultProjectConfigAutoDistributionRuleDAO(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public List<AOProjectConfigAutoDistributionRule> getAOProjectAutoDistributionRules(long projectId) {
        List<AOProjectConfigAutoDistributionRule> rules = new LinkedList<>();

        // Only the columns named here are filled on the streamed entities, so getters for other
        // columns should not be relied on.
        Query query = Query.select("ID, PROJECT_ID, CATEGORY_ID, RULE_TYPE_ID, RULE_VALUE")
            .where("PROJECT_ID = ?", projectId);
        
        ao.stream(
            AOProjectConfigAutoDistributionRule.class, 
            query, 
            rule -> rules.add(rule)
        );
        
        return rules;
    }

    @Override
    public List<AOProjectConfigAutoDistributionRule> getAOProjectAutoDistributionRulesForCategories(long projectId, List<Integer> categoryIds) {
        // Returning early avoids building an IN clause with no placeholders; the result is an
        // immutable empty list.
        if (categoryIds.isEmpty()) {
            return Collections.emptyList();
        }

        // The values must line up with the placeholders in the clause below: the project id first,
        // then one value per category id.
        Object[] whereParams = AOUtil.makeArray(projectId, categoryIds);
        String whereClause = String.format("PROJECT_ID = ? AND CATEGORY_ID IN (%s)", AOUtil.getPlaceholderWithQuestionMarks(categoryIds));
        
        Query query = Query.select("ID, CATEGORY_ID, RULE_TYPE_ID, RULE_VALUE").where(whereClause, whereParams);

        List<AOProjectConfigAutoDistributionRule> rules = new LinkedList<>();
        ao.stream(
            AOProjectConfigAutoDistributionRule.class, 
            query, 
            rule -> rules.add(rule)
        );
        return rules;
    }

    @Override
    public void createRule(long projectId, int categoryId, int ruleTypeId, String ruleValue) {
        Map<String, Object> params = new HashMap<>();
        params.put("PROJECT_ID", projectId);
        params.put("CATEGORY_ID", categoryId);
        // Joins both ids with an underscore, so project 10100 and category 3 give "10100_3".
        params.put("PROJECT_ID_CATEGORY_ID", String.format("%d_%d", projectId, categoryId));
        params.put("RULE_TYPE_ID", ruleTypeId);
        params.put("RULE_VALUE", ruleValue);
        
        AOProjectConfigAutoDistributionRule rule = ao.create(AOProjectConfigAutoDistributionRule.class, params);
        rule.save();
    }

    @Override
    public void deleteRule(long projectId, int categoryId) {
        // Removes all rows for the pair, so zero, one or several rules may be deleted.
        ao.deleteWithSQL(AOProjectConfigAutoDistributionRule.class, "PROJECT_ID = ? AND CATEGORY_ID = ?", projectId, categoryId);
    }

}
