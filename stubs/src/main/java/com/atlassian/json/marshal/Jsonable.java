package com.atlassian.json.marshal;

import java.io.IOException;
import java.io.Writer;

/* Stand-in for Atlassian's Jsonable (stubs/): a value that writes itself as JSON. */
public interface Jsonable {
    void write(Writer writer) throws IOException;
}
