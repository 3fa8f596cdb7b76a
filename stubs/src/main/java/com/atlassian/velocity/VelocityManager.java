package com.atlassian.velocity;

import java.util.Map;

/* Stand-in for Atlassian's VelocityManager (stubs/): renders the template dir + name with the context. */
public interface VelocityManager {
    String getEncodedBody(String templateDirectory, String templateName, String encoding, Map<String, Object> contextParameters);
}
