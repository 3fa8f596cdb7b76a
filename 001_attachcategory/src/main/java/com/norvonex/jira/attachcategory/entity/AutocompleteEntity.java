/*
 * Keeps a de-duplicated, insertion-ordered set of mail strings, and add trims it to the most
 * recently inserted entries.
 */
package com.norvonex.jira.attachcategory.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

// Stores mail addresses for autocomplete, limited to MAX_SIZE entries
public class AutocompleteEntity {
    private static final int MAX_SIZE = 50;
    private Set<String> mails = new LinkedHashSet<>();

    public void setMails(Set<String> mails) {
        this.mails = mails;
    }

    public Set<String> getMails() {
        return mails;
    }

    /**
     * Re-adding a stored mail keeps its old position, so it can still be dropped as oldest.
     * Example: 48 stored plus 5 new distinct gives 53, and subList(3, 53) keeps the last 50.
     * Trimming swaps in a new set, so a set passed to setMails is no longer held.
     */
    public void add(Set<String> newMails) {
        mails.addAll(newMails);
        if (mails.size() > MAX_SIZE)
            mails = new LinkedHashSet<>(new ArrayList<>(mails).subList(mails.size() - MAX_SIZE, mails.size()));
    }

    public void remove(String mail) {
        mails.remove(mail);
    }
}
