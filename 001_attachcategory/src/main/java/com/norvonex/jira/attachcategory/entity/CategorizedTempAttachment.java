package com.norvonex.jira.attachcategory.entity;

import java.util.Objects;

/**
 * Class which represents a temp attachment for specific category.
 * It keeps the data needed for uploading a file to the category later.
 */
public class CategorizedTempAttachment {
    /**
     * may be null.
     */
    private Long parentId;
    private String name;
    private int categoryId;

    /**
     * Build requires a name. The category id defaults to 0 and the parent id to null if they are
     * never set.
     */
    public static Builder builder() {
        return new Builder();
    }

    public Long getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public static class Builder {
        private String name;
        private int categoryId;
        /**
         * may be null.
         */
        private Long parentId;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder categoryId(int id) {
            this.categoryId = id;
            return this;
        }

        public Builder parentId(Long id) {
            this.parentId = id;
            return this;
        }

        /**
         * Throws NullPointerException when no name was given. The category id and parent id are
         * not validated.
         */
        public CategorizedTempAttachment build() {
            Objects.requireNonNull(name);
            CategorizedTempAttachment t = new CategorizedTempAttachment();
            t.parentId = this.parentId;
            t.name = this.name;
            t.categoryId = this.categoryId;
            return t;
        }
    }
}
