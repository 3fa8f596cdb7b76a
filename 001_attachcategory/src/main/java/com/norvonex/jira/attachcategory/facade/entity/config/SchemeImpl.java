/*
 * Mutable configuration scheme: a fixed id plus a name, the projects it applies to and its
 * categories.
 */
package com.norvonex.jira.attachcategory.facade.entity.config;

import com.atlassian.jira.project.Project;

import java.util.List;

public class SchemeImpl implements Scheme {

    /**
     * No setter exists for id, so it stays as passed to the constructor.
     */
    private int id;
    private String name;
    private List<Project> projects;
    private List<CategoryConfig> categories;

    /**
     * The lists are stored by reference, not copied, so later changes by the caller or through the
     * getters act on the same list.
     */
    public SchemeImpl(int id, String name, List<Project> projects, List<CategoryConfig> categories) {
        this.id = id;
        this.name = name;
        this.projects = projects;
        this.categories = categories;
    }

    @Override
    public int getId() {
        return id;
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
    public List<Project> getProjects() {
        return projects;
    }

    @Override
    public void setProjects(List<Project> projects) {
        this.projects = projects;
    }

    @Override
    public List<CategoryConfig> getCategories() {
        return categories;
    }

    @Override
    public void setCategories(List<CategoryConfig> categories) {
        this.categories = categories;
    }
}
