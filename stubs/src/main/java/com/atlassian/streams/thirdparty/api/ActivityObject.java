package com.atlassian.streams.thirdparty.api;

import com.atlassian.streams.api.common.Either;
import com.atlassian.streams.api.common.Option;

/* Stand-in for Activity Streams' ActivityObject (stubs/): the thing an activity is about, e.g. an issue by its URL. */
public final class ActivityObject {
    private final Option<String> urlString;

    private ActivityObject(Option<String> urlString) {
        this.urlString = urlString;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Option<String> getUrlString() {
        return urlString;
    }

    public static final class Builder {
        private Option<String> urlString = Option.none();

        private Builder() {
        }

        public Builder urlString(Option<String> urlString) {
            this.urlString = urlString == null ? Option.<String>none() : urlString;
            return this;
        }

        public Either<ValidationErrors, ActivityObject> build() {
            return Either.right(new ActivityObject(urlString));
        }
    }
}
