package com.atlassian.streams.api.common;

import java.util.NoSuchElementException;

/* Stand-in for Activity Streams' Option (stubs/): a value or none. */
public final class Option<A> {
    private static final Option<Object> NONE = new Option<>(null);
    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> some(A value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public static <A> Option<A> option(A value) {
        return value == null ? Option.<A>none() : some(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public A getOrElse(A other) {
        return value != null ? value : other;
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
