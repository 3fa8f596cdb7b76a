package com.atlassian.streams.thirdparty.api;

import java.util.Collections;
import java.util.List;

/* Stand-in for Activity Streams' ValidationErrors (stubs/): why an activity could not be built. */
public final class ValidationErrors {
    private final List<String> messages;

    public ValidationErrors(List<String> messages) {
        this.messages = Collections.unmodifiableList(messages);
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return String.join("; ", messages);
    }
}
