package com.atlassian.sal.api.message;

import java.io.Serializable;

/* Stand-in for SAL's I18nResolver (stubs/): texts by key; the arguments fill {0}, {1}, ... */
public interface I18nResolver {
    String getText(String key);

    String getText(String key, Serializable... arguments);
}
