package com.norvonex.jira.attachcategory.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

import javax.annotation.Nullable;

public final class SmartUserUtil {

    private SmartUserUtil() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * The user name under which per-user rows (e.g. temp attachments) are stored.
     *
     * @param user the user, may be null (anonymous)
     * @return the user's username, null for anonymous
     */
    @Nullable
    public static String getUserName(@Nullable ApplicationUser user) {
        return user == null ? null : user.getUsername();
    }

    /**
     * @param users the users to look in
     * @param email an e-mail address
     * @return the first user with that e-mail address (ignoring case), null if there is none
     */
    @Nullable
    public static ApplicationUser getUserByEmailFromCollection(Collection<ApplicationUser> users, String email) {
        for (ApplicationUser user : users) {
            if (user.getEmailAddress() != null && user.getEmailAddress().equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }
}
