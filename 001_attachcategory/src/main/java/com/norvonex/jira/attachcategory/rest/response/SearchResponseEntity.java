/*
 * Wraps a result list for JAXB output as items plus a total count. total is set from the items at
 * construction: a one-item result gets total 1, and the no-argument form leaves an empty list with
 * total 0.
 */
package com.norvonex.jira.attachcategory.rest.response;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SearchResponseEntity<T> {

    @XmlElement
    private int total;

    @XmlElement
    private Collection<T> items;

    public SearchResponseEntity() {
        items = Collections.emptyList();
    }

    public SearchResponseEntity(T item) {
        items = Collections.singletonList(item);
        total = 1;
    }

    /**
     * The list is stored as given and total is its size at this moment. A null list throws
     * NullPointerException on size.
     */
    public SearchResponseEntity(List<T> items) {
        this.items = items;
        total = items.size();
    }

    public Collection<T> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }
}
