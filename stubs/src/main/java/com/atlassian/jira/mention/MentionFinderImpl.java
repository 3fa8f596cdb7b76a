package com.atlassian.jira.mention;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Stand-in for Jira's MentionFinderImpl (stubs/): wiki mentions "[~username]", each name once, in order. */
public class MentionFinderImpl implements MentionFinder {
    private static final Pattern MENTION = Pattern.compile("\\[~([^\\[\\]\\s]+)\\]");

    @Override
    public Iterable<String> getMentionedUsernames(String content) {
        Set<String> names = new LinkedHashSet<>();
        if (content != null) {
            Matcher matcher = MENTION.matcher(content);
            while (matcher.find()) {
                names.add(matcher.group(1));
            }
        }
        return names;
    }
}
