/*
 * Represents a scheme tied to a project and a target user, adding those two to the shared scheme
 * fields. The Builder can copy the stored fields from a SchemeEntity, turning the last-modifier
 * key into a user through a caller-supplied function. Categories, project and target user are then
 * set separately. build creates the instance through the base constructor and assigns project and
 * target user afterwards, because the private constructor does not take them.
 */
package com.norvonex.jira.attachcategory.scheme.dto.entity;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.scheme.FormsFieldType;
import com.norvonex.jira.attachcategory.scheme.dao.entity.SchemeEntity;

import java.util.List;
import java.util.function.Function;

public class ProjectScheme extends BaseScheme {

    private Project project;
    private ApplicationUser targetUser;

    /**
     * The primitive arguments are boxed on the way into the base constructor, so the id and size
     * getters never return null here.
     */
    private ProjectScheme(int id, String name, int imageThumbnailSize, long lastModifiedTimestamp,
                          ApplicationUser lastModifiedUser, FormsFieldType formsFieldType, List<Category> categories) {
        super(id, name, imageThumbnailSize, lastModifiedTimestamp, lastModifiedUser, formsFieldType, categories);
    }

    public Project getProject() {
        return project;
    }

    public ApplicationUser getTargetUser() {
        return targetUser;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Primitive fields default to 0, so an unset id, size or timestamp reaches the scheme as
         * 0; for the timestamp that means the epoch start.
         */
        private int id;
        private String name;
        private int imageThumbnailSize;
        private long lastModifiedTimestamp;
        private ApplicationUser lastModifiedUser;
        private FormsFieldType formsFieldType;
        private List<Category> categories;
        private Project project;
        private ApplicationUser targetUser;

        /**
         * Copies only what the entity stores, so categories, project and target user still have to
         * be set. userFunction receives the stored key, and whatever it returns, including null,
         * becomes the last modifier. A null then shows up as an empty Optional from
         * getLastModifiedUser.
         */
        public Builder schemeEntity(SchemeEntity entity, Function<String, ApplicationUser> userFunction) {
            return id(entity.getId())
                    .name(entity.getName())
                    .imageThumbnailSize(entity.getImageThumbnailSize())
                    .formsFieldType(entity.getFormsFieldType())
                    .lastModifiedTimestamp(entity.getLastModifiedTimestamp())
                    .lastModifiedUser(userFunction.apply(entity.getLastModifiedUserKey()));
        }

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder imageThumbnailSize(int imageThumbnailSize) {
            this.imageThumbnailSize = imageThumbnailSize;
            return this;
        }

        public Builder lastModifiedTimestamp(long lastModifiedTimestamp) {
            this.lastModifiedTimestamp = lastModifiedTimestamp;
            return this;
        }

        public Builder lastModifiedUser(ApplicationUser lastModifiedUser) {
            this.lastModifiedUser = lastModifiedUser;
            return this;
        }

        public Builder formsFieldType(FormsFieldType formsFieldType) {
            this.formsFieldType = formsFieldType;
            return this;
        }

        public Builder categories(List<Category> categories) {
            this.categories = categories;
            return this;
        }

        public Builder project(Project project) {
            this.project = project;
            return this;
        }

        public Builder targetUser(ApplicationUser user) {
            this.targetUser = user;
            return this;
        }

        /**
         * Project and target user are assigned on the new instance after construction, since the
         * constructor only covers the base fields.
         */
        public ProjectScheme build() {
            ProjectScheme r = new ProjectScheme(id, name, imageThumbnailSize, lastModifiedTimestamp, lastModifiedUser,
                    formsFieldType, categories);
            r.project = project;
            r.targetUser = targetUser;
            return r;
        }

    }

}
