/*
 * Target of the JSON in the ATTACHES column that IssueAttachmentUpgradeTask deserializes. It
 * yields stored attachment IDs as strings and temporary file names grouped by user name.
 */
package com.norvonex.jira.attachcategory.upgrade.v4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class Attachments {

    private List<String> ids;
    private List<String> tmpNames;
    private Map<String, List<String>> userTmpFiles = new HashMap<>();

    public Attachments() {
        this.ids = new ArrayList<>();
    }


    /**
     * Drops null, empty and "null" entries before parsing, so ["12", "null", "", "7"] yields [12,
     * 7]; any other non-numeric entry makes Long.valueOf throw NumberFormatException.
     */
    List<Long> getIds() {
        return ids.stream()
                .filter(Objects::nonNull)
                .filter(id -> !id.equals("null"))
                .filter(id -> !id.isEmpty())
                .map(Long::valueOf)
                .collect(Collectors.toList());
    }

    Map<String, List<String>> getTmpFiles(){
        return this.userTmpFiles;
    }
}
