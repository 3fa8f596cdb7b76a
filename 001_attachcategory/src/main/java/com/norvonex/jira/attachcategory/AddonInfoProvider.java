/*
 * Supplies a constant JSON boolean true as web-resource data, so client scripts reading this
 * provider's data always see true.
 */
package com.norvonex.jira.attachcategory;

import com.atlassian.json.marshal.Jsonable;
import com.atlassian.json.marshal.wrapped.JsonableBoolean;
import com.atlassian.webresource.api.data.WebResourceDataProvider;

public class AddonInfoProvider implements WebResourceDataProvider {

    @Override
    public Jsonable get() {
        return new JsonableBoolean(true);
    }

}
