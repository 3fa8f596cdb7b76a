package com.atlassian.webresource.api.data;

import com.atlassian.json.marshal.Jsonable;

/* Stand-in for Atlassian's WebResourceDataProvider (stubs/): the data a web resource hands to its page. */
public interface WebResourceDataProvider {
    Jsonable get();
}
