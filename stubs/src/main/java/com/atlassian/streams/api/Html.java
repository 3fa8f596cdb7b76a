package com.atlassian.streams.api;

/* Stand-in for Activity Streams' Html (stubs/): a piece of HTML, kept as given. */
public final class Html {
    private final String value;

    private Html(String value) {
        this.value = value;
    }

    public static Html html(String value) {
        return new Html(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Html && ((Html) other).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
