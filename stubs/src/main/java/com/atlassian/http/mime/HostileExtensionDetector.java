package com.atlassian.http.mime;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/* Stand-in for Atlassian's HostileExtensionDetector (stubs/): file names and content types a browser would run as
   active content (HTML, XML, SVG, scripts, Flash). */
public class HostileExtensionDetector {
    private static final Set<String> EXTENSIONS = new HashSet<>(Arrays.asList(
            ".htm", ".html", ".xhtml", ".xml", ".svg", ".svgz", ".js", ".swf", ".xsl", ".xslt"));
    private static final Set<String> CONTENT_TYPES = new HashSet<>(Arrays.asList(
            "text/html", "application/xhtml+xml", "text/xml", "application/xml", "image/svg+xml", "text/javascript",
            "application/javascript", "application/x-shockwave-flash", "text/xsl"));

    public boolean isExecutableFileName(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public boolean isExecutableContentType(String contentType) {
        if (contentType == null) {
            return false;
        }
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        return CONTENT_TYPES.contains(type);
    }
}
