/*
 * Represents a scheme together with the projects it is linked to, on top of the shared scheme
 * fields. Construction goes through the nested Builder, which defaults to no user, no categories
 * and no projects. The Builder hands its values to the private constructor. getProjectIds derives
 * project ids from the stored projects on each call.
 */
package com.norvonex.jira.attachcategory.scheme.dto.entity;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.scheme.FormsFieldType;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class Scheme extends BaseScheme {

    private List<Project> projects;

    /**
     * The parameter order differs from the base constructor: forms type and projects come before
     * the user. imageSize and ts map to the thumbnail size and the last-modified timestamp.
     */
    private Scheme(Integer id, String name, Integer imageSize, Long ts, FormsFieldType formsFieldType, List<Project> projects,
                   ApplicationUser lastModifiedUser, List<Category> categories) {
        super(id, name, imageSize, ts, lastModifiedUser, formsFieldType, categories);
        this.projects = projects;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Integer id;
        private String name;
        /**
         * imageSize is boxed and has no default, so an unset size is stored as null.
         */
        private Integer imageSize;
        /**
         * ts is a primitive defaulting to 0, so an unset timestamp becomes the epoch start instead
         * of failing in the base constructor.
         */
        private long ts;
        private ApplicationUser user = null;
        private FormsFieldType formsFieldType;
        private List<Category> categories = Collections.emptyList();
        private List<Project> projects = Collections.emptyList();

        public Builder id(Integer id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder imageSize(Integer imageSize) {
            this.imageSize = imageSize;
            return this;
        }

        public Builder ts(long ts) {
            this.ts = ts;
            return this;
        }

        public Builder user(ApplicationUser user) {
            this.user = user;
            return this;
        }

        public Builder formsFieldType(FormsFieldType formsFieldType) {
            this.formsFieldType = formsFieldType;
            return this;
        }

        public Builder projects(List<Project> projects) {
            this.projects = projects;
            return this;
        }

        public Builder categories(List<Category> categories) {
            this.categories = categories;
            return this;
        }

        public Scheme build() {
            Scheme scheme = new Scheme(id, name, imageSize, ts, formsFieldType, projects, user, categories);
            scheme.projects = projects;
            return scheme;
        }
    }

    public List<Project> getProjects() {
        return projects;
    }

    public List<Long> getProjectIds() {
        // Maps each project to its id in list order. An empty project list gives an empty result,
        // while a null list passed to projects would throw here.
        return projects.stream().map(Project::getId).collect(Collectors.toList());
    }

}
