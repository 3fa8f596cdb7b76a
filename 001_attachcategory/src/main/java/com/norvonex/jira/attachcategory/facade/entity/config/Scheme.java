/*
 * Mutable scheme with a fixed id, a name, its assigned projects and its categories in list order.
 */
package com.norvonex.jira.attachcategory.facade.entity.config;

import com.atlassian.jira.project.Project;

import java.util.List;

public interface Scheme {

    int getId();

    String getName();

    void setName(String name);

    List<Project> getProjects();

    void setProjects(List<Project> projects);

    List<CategoryConfig> getCategories();

    void setCategories(List<CategoryConfig> list);
}
