package com.norvonex.jira.attachcategory.upgrade.v3;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * One document of the old "versions" JSON (ATTACHMENTS_VERSIONS.VERSIONS): its name,
 * the ids of its attachments (oldest first) and the names of its not yet uploaded files.
 */
public class Versions {

    private String name;
    private List<String> ids = new ArrayList<>();
    private List<String> tmpNames = new ArrayList<>();

    public Versions() {
    }

    public String getName() {
        return name;
    }

    /**
     * @return the attachment ids; ids stored empty or as "null" are left out
     */
    public List<Long> getIds() {
        if (ids == null) {
            return new ArrayList<>();
        }
        return ids.stream()
                .filter(Objects::nonNull)
                .filter(id -> !id.equals("null"))
                .filter(id -> !id.isEmpty())
                .map(Long::valueOf)
                .collect(Collectors.toList());
    }

    public List<String> getTmpNames() {
        return tmpNames == null ? new ArrayList<>() : tmpNames;
    }
}
