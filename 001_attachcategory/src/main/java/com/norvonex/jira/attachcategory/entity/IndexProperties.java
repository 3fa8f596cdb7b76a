/*
 * Flattens attachment names, attachment authors and document names into three space-separated
 * strings, so ["a.pdf", "b.txt"] becomes "a.pdf b.txt".
 */
package com.norvonex.jira.attachcategory.entity;

import com.google.common.base.Joiner;

import java.util.Collection;

public class IndexProperties {
    private String name;
    private String author;
    private String document;

    /**
     * Leaves all three fields null.
     */
    public IndexProperties() {
        // empty constructor
    }

    /**
     * An empty collection yields an empty string, and Guava's Joiner throws NullPointerException
     * on a null element.
     */
    public IndexProperties(Collection<String> attachmentNames, Collection<String> attachmentAuthors, Collection<String> documentNames) {
        this.name = Joiner.on(" ").join(attachmentNames);
        this.author = Joiner.on(" ").join(attachmentAuthors);
        this.document = Joiner.on(" ").join(documentNames);
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getDocument() {
        return document;
    }
}
