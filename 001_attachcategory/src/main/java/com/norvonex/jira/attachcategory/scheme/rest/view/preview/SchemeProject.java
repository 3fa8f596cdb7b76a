/*
 * Package-private snapshot of a Jira project's id, key and name, built once per project by
 * PreviewSchemeViewEntity and serialized inside its projects list.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.preview;

import com.atlassian.jira.project.Project;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
class SchemeProject {
    @XmlElement
    private Long id;

    @XmlElement
    private String key;

    @XmlElement
    private String name;

    SchemeProject(Project project) {
        this.id = project.getId();
        this.key = project.getKey();
        this.name = project.getName();
    }
}
