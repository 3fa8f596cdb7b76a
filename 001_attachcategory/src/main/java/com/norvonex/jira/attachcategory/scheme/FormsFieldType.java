/*
 * Maps stored integer ids to the two form field kinds. 0 gives DROP_ZONES and any other int, such
 * as 5, gives DROP_DOWN, so the lookup never returns null.
 */
package com.norvonex.jira.attachcategory.scheme;

public enum FormsFieldType {

    DROP_ZONES(0),
    DROP_DOWN(1);

    private int id;

    FormsFieldType(final int typeId) {
        this.id = typeId;
    }

    public int getId() {
        return id;
    }

    public static FormsFieldType getFormsFieldType(final int typeId) {
        return DROP_ZONES.getId() == typeId ? DROP_ZONES : DROP_DOWN;
    }
}
