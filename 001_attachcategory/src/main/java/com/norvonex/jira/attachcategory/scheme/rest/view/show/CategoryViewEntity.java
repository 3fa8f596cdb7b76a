/*
 * Serializes one category with its id, name, default flag, issue types, access restrictions and
 * optional auto-distribution rule, and reads the same shape back from request bodies. The
 * package-private constructor converts a Category and hands the nested parts to the sibling view
 * entities. The getters replace absent values with false, an empty list or an empty Optional, so
 * callers need no null checks.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.show;

import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.restrictions.RestrictionViewEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings({"UnusedDeclaration", "unused"})
@XmlRootElement
public class CategoryViewEntity {
    @XmlElement
    private Integer id;

    @XmlElement
    private String name;

    @XmlElement
    private Boolean basic;

    @XmlElement
    private Collection<CategoryIssueTypeViewEntity> issueTypes;

    @XmlElement
    private RestrictionViewEntity accessRestrictions;

    @XmlElement
    private AutoDistributionViewEntity autoDistribution;

    public CategoryViewEntity() {
    }

    CategoryViewEntity(Category category) {
        this.id = category.getId();
        this.name = category.getName();
        // A non-default category stores null rather than false, so JAXB leaves the basic element
        // out of the output; isBasic maps that null back to false.
        this.basic = category.isDefaultCategory() ? true : null;
        this.issueTypes = category.getIssueTypes().stream()
                .map(CategoryIssueTypeViewEntity::new)
                .collect(Collectors.toList());
        this.accessRestrictions = new RestrictionViewEntity(category.getRestrictions());
        // A category without a rule gets null here, and getAutoDistribution turns that back into
        // an empty Optional.
        this.autoDistribution = category.getAutoDistribution()
                .map(AutoDistributionViewEntity::new).orElse(null);
    }

    public Integer getId() {
        return this.id;
    }

    public String getName() {
        return name;
    }

    public boolean isBasic() {
        return basic == null ? false : basic;
    }

    public Collection<CategoryIssueTypeViewEntity> getIssueTypes() {
        return issueTypes == null ? Collections.emptyList() : issueTypes;
    }

    public Optional<RestrictionViewEntity> getRestrictions() {
        return Optional.ofNullable(accessRestrictions);
    }

    public Optional<AutoDistributionViewEntity> getAutoDistribution() {
        return Optional.ofNullable(autoDistribution);
    }
}
