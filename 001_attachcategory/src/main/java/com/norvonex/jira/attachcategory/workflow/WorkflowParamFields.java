/*
 * Keys of the workflow arguments map; WorkflowFunctions reads the limit, comparison sign and
 * category name under them.
 */
package com.norvonex.jira.attachcategory.workflow;

public interface WorkflowParamFields {
    String LIMIT_NUMBER = "limitNumber";
    String CATEGORY_NAME = "categoryName";
    String FILTER = "filter";
    String FILTER_VALUE = "filterValue";
    String EQUAL_SIGN = "equalSign";
    String REV_AS_DISTINCT_ATTACHES = "revisionsAsDistinctAttaches";
}
