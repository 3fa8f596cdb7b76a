package com.norvonex.jira.attachcategory.util;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Holds the last value given to it; lets a lambda (e.g. an Active Objects stream callback)
 * hand a value out to the enclosing code.
 *
 * @param <T> type of the value
 */
public class ObjectSink<T> implements Consumer<T>, Supplier<T> {

    private T value;

    public ObjectSink(T initialValue) {
        this.value = initialValue;
    }

    @Override
    public void accept(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }
}
