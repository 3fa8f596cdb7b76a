package com.atlassian.jira.issue.history;

import java.util.Objects;

/* Stand-in for Jira's ChangeItemBean (stubs/): one changed field of an issue's change history (for attachments,
   from/to hold the attachment id and fromString/toString its file name). */
public class ChangeItemBean {
    private final String fieldType;
    private final String field;
    private final String from;
    private final String fromString;
    private final String to;
    private final String toString;

    public ChangeItemBean(String fieldType, String field, String from, String fromString, String to, String toString) {
        this.fieldType = fieldType;
        this.field = field;
        this.from = from;
        this.fromString = fromString;
        this.to = to;
        this.toString = toString;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getField() {
        return field;
    }

    public String getFrom() {
        return from;
    }

    public String getFromString() {
        return fromString;
    }

    public String getTo() {
        return to;
    }

    public String getToString() {
        return toString;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ChangeItemBean)) {
            return false;
        }
        ChangeItemBean that = (ChangeItemBean) other;
        return Objects.equals(fieldType, that.fieldType) && Objects.equals(field, that.field) && Objects.equals(from, that.from)
                && Objects.equals(fromString, that.fromString) && Objects.equals(to, that.to) && Objects.equals(toString, that.toString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldType, field, from, fromString, to, toString);
    }

    @Override
    public String toString() {
        return field + ": " + fromString + " -> " + toString;
    }
}
