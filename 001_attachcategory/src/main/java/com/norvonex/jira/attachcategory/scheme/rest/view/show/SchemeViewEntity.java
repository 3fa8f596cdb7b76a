/*
 * Serializes a scheme's id, name, thumbnail size, form field type id, project ids and categories,
 * and also binds request bodies through the no-arg constructor; SchemeCreateEntity extends it and
 * SchemeAssociatedViewEntity embeds it. The converting constructor turns each category into a
 * CategoryViewEntity, which in turn converts its own issue types, restrictions and rule.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.show;

import com.norvonex.jira.attachcategory.scheme.FormsFieldType;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Scheme;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings({"UnusedDeclaration", "unused"})
@XmlRootElement
public class SchemeViewEntity {
    @XmlElement
    private Integer id;

    @XmlElement
    private String name;

    @XmlElement
    private Integer thumbnailSize;

    @XmlElement
    private Integer formFieldType;

    @XmlElement
    private List<Long> jiraProjectIds;

    @XmlElement
    private List<CategoryViewEntity> categories;

    public SchemeViewEntity() {
    }

    public SchemeViewEntity(Scheme scheme) {
        this.id = scheme.getId();
        this.name = scheme.getName();
        this.thumbnailSize = scheme.getImageThumbnailSize();
        // Only the enum's numeric id is stored; getFormsFieldType turns it back into the enum.
        this.formFieldType = scheme.getFormsFieldType().getId();
        this.jiraProjectIds = scheme.getProjectIds();
        this.categories = scheme.getCategories().stream().map(CategoryViewEntity::new).collect(Collectors.toList());
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getThumbnailSize() {
        return thumbnailSize;
    }

    public Integer getFormFieldTypeId() {
        return formFieldType;
    }

    // A missing formFieldType, as in a request body that omits it, falls back to DROP_ZONES. So
    // does an id for which FormsFieldType.getFormsFieldType returns null, since Optional.map
    // treats a null result as empty.
    public FormsFieldType getFormsFieldType() {
        return Optional.ofNullable(formFieldType)
                .map(FormsFieldType::getFormsFieldType)
                .orElse(FormsFieldType.DROP_ZONES);
    }

    public List<Long> getJiraProjectIds() {
        return jiraProjectIds;
    }

    public List<CategoryViewEntity> getCategories() {
        return categories;
    }
}
