/*
 * Records an attachment rename in two places: an activity stream entry posted through
 * ActivityService, and a Jira change history group on the issue. The entry's title and body are
 * localized through I18nResolver, and user-supplied values are HTML-escaped before they go into
 * the message. ApplicationProperties supplies the base URL for the application link and the body
 * text. UserProfileAccessor supplies the actor's profile, falling back to the anonymous profile
 * when there is no user.
 */
package com.norvonex.jira.attachcategory.helper;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.api.common.Either;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.spi.UserProfileAccessor;
import com.atlassian.streams.thirdparty.api.Activity;
import com.atlassian.streams.thirdparty.api.ActivityObject;
import com.atlassian.streams.thirdparty.api.ActivityService;
import com.atlassian.streams.thirdparty.api.Application;
import com.atlassian.streams.thirdparty.api.ValidationErrors;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URLEncoder;

import org.joda.time.DateTime;
import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActivityHelper {

    private static Logger log = LoggerFactory.getLogger(ActivityHelper.class);

    private ActivityService activityService;
    private ApplicationProperties applicationProperties;
    private UserProfileAccessor userProfileAccessor;
    private I18nResolver i18n;

    @Autowired
    public ActivityHelper(@ComponentImport ActivityService activityService,
                          @ComponentImport ApplicationProperties applicationProperties,
                          @ComponentImport UserProfileAccessor userProfileAccessor,
                          @ComponentImport I18nResolver i18n) {
        this.activityService = activityService;
        this.applicationProperties = applicationProperties;
        this.userProfileAccessor = userProfileAccessor;
        this.i18n = i18n;
    }

    /**
     * Issue and id must be non-null, since issue.getKey() and id.toString() are called without
     * checks. A null user posts as the anonymous profile. The history entry is written whether or
     * not the post succeeds, and GenericEntityException from ChangeLogUtils propagates to the
     * caller.
     */
    public void addRenameHistory(ApplicationUser user, Issue issue, String oldName, String name, Long id) throws GenericEntityException {
        String baseUrl = applicationProperties.getBaseUrl();

        Application application = Application.application(i18n.getText("attach.cat.activity.name"), URI.create(baseUrl));
        UserProfile userProfile = user != null ?
                userProfileAccessor.getUserProfile(user.getName()) : userProfileAccessor.getAnonymousUserProfile();
        // The builder returns an Either: validation errors on the left, the built Activity on the
        // right.
        Either<ValidationErrors, Activity> result = new Activity.Builder(application, new DateTime(), userProfile)
                .title(Option.some(Html.html(i18n.getText("attach.cat.activity.title",
                        escapeHtml(userProfile.getFullName()),
                        escapeHtml(issue.getKey())))))
                .content(Option.some(Html.html(i18n.getText("attach.cat.activity.body",
                        baseUrl, id.toString(), URLEncoder.encode(name), escapeHtml(oldName), escapeHtml(name)))))
                .url(Option.some(URI.create("http://vendor.example/attach-cat/edit-attach")))
                .target(Option.option(ActivityObject.builder()
                        .urlString(Option.option(issue.getKey()))
                        .build().right().get())).build();

        // The right side holds the Activity only when validation passed, so this loop runs once or
        // not at all. When it runs zero times, nothing is posted or logged.
        for (Activity activity : result.right()) {
            try {
                activityService.postActivity(activity);
            } catch (Exception e) {
                log.error("Unable to post activity", e);
            }
        }

        // A single change item for field "Attachment": the id is both the old and new value, and
        // the names are the old and new display strings.
        ChangeItemBean bean = new ChangeItemBean("jira", "Attachment", id.toString(), oldName, id.toString(), name);
        ChangeLogUtils.createChangeGroup(user, issue.getGenericValue(), issue.getGenericValue(), Lists.newArrayList(bean), false);
    }

    /**
     * Replaces the five HTML-special characters and passes null through as null. For example, a<b
     * & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
