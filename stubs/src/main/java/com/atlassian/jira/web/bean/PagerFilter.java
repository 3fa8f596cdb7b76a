package com.atlassian.jira.web.bean;

/* Stand-in for Jira's PagerFilter (stubs/): the first page of at most max results. */
public class PagerFilter {
    private final int max;

    public PagerFilter(int max) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }
}
