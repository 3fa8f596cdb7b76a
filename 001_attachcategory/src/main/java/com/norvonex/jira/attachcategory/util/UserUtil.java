package com.norvonex.jira.attachcategory.util;

import com.atlassian.jira.user.ApplicationUser;

import javax.annotation.Nullable;

public final class UserUtil {

    private UserUtil() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * @param user the user, may be null (anonymous)
     * @return the user's username, null for anonymous; the same name SmartUserUtil stores rows under
     */
    @Nullable
    public static String getUserName(@Nullable ApplicationUser user) {
        return SmartUserUtil.getUserName(user);
    }
}
