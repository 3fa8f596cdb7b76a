/*
 * Holds the fields shared by scheme views: identity, name, thumbnail size, last-modified info,
 * forms field type and categories. Subclasses pass everything through the protected constructor,
 * which turns the millisecond timestamp into a Date. The getters return the stored references as
 * they are.
 */
package com.norvonex.jira.attachcategory.scheme.dto.entity;

import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.scheme.FormsFieldType;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public class BaseScheme {

    private Integer id;
    private String name;
    private Integer imageThumbnailSize;
    private Date lastModifiedDate;
    private ApplicationUser lastModifiedUser;
    private FormsFieldType formsFieldType;
    private List<Category> categories;

    protected BaseScheme(Integer id, String name, Integer imageThumbnailSize, Long lastModifiedTimestamp,
                         ApplicationUser lastModifiedUser, FormsFieldType formsFieldType, List<Category> categories) {
        this.id = id;
        this.name = name;
        this.imageThumbnailSize = imageThumbnailSize;
        // Unboxing a null timestamp here throws NullPointerException, so subclasses must always
        // supply one.
        this.lastModifiedDate = new Date(lastModifiedTimestamp);
        this.lastModifiedUser = lastModifiedUser;
        this.formsFieldType = formsFieldType;
        this.categories = categories;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getImageThumbnailSize() {
        return imageThumbnailSize;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * The user may be absent, so it is wrapped in an Optional instead of being returned as null.
     */
    public Optional<ApplicationUser> getLastModifiedUser() {
        return Optional.ofNullable(lastModifiedUser);
    }

    public FormsFieldType getFormsFieldType() {
        return formsFieldType;
    }

}
