package com.atlassian.jira.plugin.navigation;

/* Stand-in for Jira's FooterModuleDescriptor (stubs/): handed to footers, not called by them. */
public interface FooterModuleDescriptor {
}
