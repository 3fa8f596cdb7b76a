package com.atlassian.streams.thirdparty.api;

import java.net.URI;

/* Stand-in for Activity Streams' Application (stubs/): the application an activity comes from. */
public final class Application {
    private final String displayName;
    private final URI id;

    private Application(String displayName, URI id) {
        this.displayName = displayName;
        this.id = id;
    }

    public static Application application(String displayName, URI id) {
        return new Application(displayName, id);
    }

    public String getDisplayName() {
        return displayName;
    }

    public URI getId() {
        return id;
    }
}
