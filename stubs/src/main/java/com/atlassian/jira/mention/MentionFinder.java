package com.atlassian.jira.mention;

/* Stand-in for Jira's MentionFinder (stubs/): the user names mentioned in a text. */
public interface MentionFinder {
    Iterable<String> getMentionedUsernames(String content);
}
