package com.atlassian.jira.datetime;

import com.atlassian.crowd.embedded.api.User;

import java.util.Date;

/* Stand-in for Jira's DateTimeFormatter (stubs/). */
public interface DateTimeFormatter {
    DateTimeFormatter forUser(User user);

    String format(Date date);
}
