package com.atlassian.sal.api.message;

/* Stand-in for SAL's I18nResolver (stubs/). */
public interface I18nResolver {
    String getText(String key);
}
