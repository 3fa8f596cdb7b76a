/*
 * Flattens a Scheme into a read-only preview holding its id, name, category names, a short record
 * per project and a last-modified stamp. The constructor reads the scheme's projects, categories
 * and modification data once, and nothing is exposed through getters.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.preview;

import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Scheme;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlRootElement
public class PreviewSchemeViewEntity {
    @XmlElement
    private int id;

    @XmlElement
    private String name;

    @XmlElement
    private List<String> categories;

    @XmlElement
    private List<SchemeProject> projects;

    @XmlElement
    private SchemeLastModified lastModified;

    public PreviewSchemeViewEntity(Scheme scheme) {
        this.id = scheme.getId();
        this.name = scheme.getName();

        this.projects = scheme.getProjects().stream().map(SchemeProject::new).collect(Collectors.toList());

        this.categories = scheme.getCategories().stream().map(Category::getName).collect(Collectors.toList());

        // With a last-modified user present, the stamp carries the user's key, display name and
        // email; otherwise it holds only the timestamp and its user stays null. Both branches call
        // getLastModifiedDate().getTime(), so that date must be non-null.
        if (scheme.getLastModifiedUser().isPresent()) {
            SchemeLastModifiedUser user = new SchemeLastModifiedUser(scheme.getLastModifiedUser().get());
            this.lastModified = new SchemeLastModified(scheme.getLastModifiedDate().getTime(), user);
        } else {
            this.lastModified = new SchemeLastModified(scheme.getLastModifiedDate().getTime());
        }
    }
}
