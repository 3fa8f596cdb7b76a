/*
 * Reports the outcome of changing a scheme's project links as three id collections: added, actual
 * and removed. The three-argument constructor marks the result as updated. The no-argument one
 * leaves updated false and all three collections empty.
 */
package com.norvonex.jira.attachcategory.scheme.dto.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateSchemeProjectsResult {

    private boolean updated;
    private Collection<Long> addedJiraProjectIds;
    private Collection<Long> actualJiraProjectIds;
    private Collection<Long> removedJiraProjectIds;

    public UpdateSchemeProjectsResult(Collection<Long> addedJiraProjectIds, Collection<Long> actualJiraProjectIds, Collection<Long> removedJiraProjectIds) {
        this.addedJiraProjectIds = addedJiraProjectIds;
        this.actualJiraProjectIds = actualJiraProjectIds;
        this.removedJiraProjectIds = removedJiraProjectIds;
        updated = true;
    }

    public UpdateSchemeProjectsResult() {
        addedJiraProjectIds = Collections.emptyList();
        actualJiraProjectIds = Collections.emptyList();
        removedJiraProjectIds = Collections.emptyList();
    }

    public boolean isUpdated() {
        return updated;
    }

    public Collection<Long> getAddedJiraProjectIds() {
        return addedJiraProjectIds;
    }

    public Collection<Long> getRemovedJiraProjectIds() {
        return removedJiraProjectIds;
    }

    /**
     * Concatenates added, actual and removed ids in that order and keeps duplicates. For example,
     * added [1], actual [2] and removed [3] give [1, 2, 3].
     */
    public Collection<Long> getAll() {
        return Stream.of(addedJiraProjectIds, actualJiraProjectIds, removedJiraProjectIds)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

}
