package com.atlassian.jira.datetime;

import com.atlassian.crowd.embedded.api.User;

import java.util.Date;

/* Stand-in for Jira's DateTimeFormatter (stubs/). */
public interface DateTimeFormatter {
    DateTimeFormatter forUser(User user);

    DateTimeFormatter forLoggedInUser();

    DateTimeFormatter withStyle(DateTimeStyle style);

    String getFormatHint();

    String format(Date date);
}
