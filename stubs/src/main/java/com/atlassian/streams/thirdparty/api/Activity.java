package com.atlassian.streams.thirdparty.api;

import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.api.common.Either;
import com.atlassian.streams.api.common.Option;
import org.joda.time.DateTime;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/* Stand-in for Activity Streams' third-party Activity (stubs/): one entry of the activity stream. The builder refuses an
   activity without application, date or user. */
public final class Activity {
    private final Application application;
    private final DateTime postedDate;
    private final UserProfile user;
    private final Option<Html> title;
    private final Option<Html> content;
    private final Option<URI> url;
    private final Option<ActivityObject> target;

    private Activity(Builder builder) {
        this.application = builder.application;
        this.postedDate = builder.postedDate;
        this.user = builder.user;
        this.title = builder.title;
        this.content = builder.content;
        this.url = builder.url;
        this.target = builder.target;
    }

    public Application getApplication() {
        return application;
    }

    public DateTime getPostedDate() {
        return postedDate;
    }

    public UserProfile getUser() {
        return user;
    }

    public Option<Html> getTitle() {
        return title;
    }

    public Option<Html> getContent() {
        return content;
    }

    public Option<URI> getUrl() {
        return url;
    }

    public Option<ActivityObject> getTarget() {
        return target;
    }

    public static final class Builder {
        private final Application application;
        private final DateTime postedDate;
        private final UserProfile user;
        private Option<Html> title = Option.none();
        private Option<Html> content = Option.none();
        private Option<URI> url = Option.none();
        private Option<ActivityObject> target = Option.none();

        public Builder(Application application, DateTime postedDate, UserProfile user) {
            this.application = application;
            this.postedDate = postedDate;
            this.user = user;
        }

        public Builder title(Option<Html> title) {
            this.title = title == null ? Option.<Html>none() : title;
            return this;
        }

        public Builder content(Option<Html> content) {
            this.content = content == null ? Option.<Html>none() : content;
            return this;
        }

        public Builder url(Option<URI> url) {
            this.url = url == null ? Option.<URI>none() : url;
            return this;
        }

        public Builder target(Option<ActivityObject> target) {
            this.target = target == null ? Option.<ActivityObject>none() : target;
            return this;
        }

        public Either<ValidationErrors, Activity> build() {
            List<String> errors = new ArrayList<>();
            if (application == null) {
                errors.add("application is required");
            }
            if (postedDate == null) {
                errors.add("postedDate is required");
            }
            if (user == null) {
                errors.add("user is required");
            }
            return errors.isEmpty() ? Either.<ValidationErrors, Activity>right(new Activity(this)) : Either.<ValidationErrors, Activity>left(new ValidationErrors(errors));
        }
    }
}
