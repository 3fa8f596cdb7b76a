package com.atlassian.jira.web.servlet;

import com.atlassian.http.mime.HostileExtensionDetector;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/* Stand-in for Jira's MimeSniffingKit (stubs/): the Content-Type and Content-Disposition of a downloaded attachment.
   Active content (see HostileExtensionDetector) is always sent as an application/octet-stream download; other files are
   downloads too, unless the property "jira.attachment.download.mime.sniffing.workaround" is "insecure" (then inline). */
public class MimeSniffingKit {
    static final String MIME_SNIFFING_POLICY = "jira.attachment.download.mime.sniffing.workaround";
    private final ApplicationProperties applicationProperties;
    private final HostileExtensionDetector hostileExtensionDetector;

    public MimeSniffingKit(ApplicationProperties applicationProperties, HostileExtensionDetector hostileExtensionDetector) {
        this.applicationProperties = applicationProperties;
        this.hostileExtensionDetector = hostileExtensionDetector;
    }

    public void setAttachmentResponseHeaders(String fileName, String contentType, HttpServletResponse response) {
        boolean hostile = hostileExtensionDetector.isExecutableFileName(fileName) || hostileExtensionDetector.isExecutableContentType(contentType);
        String policy = applicationProperties == null ? null : applicationProperties.getDefaultBackedString(MIME_SNIFFING_POLICY);
        boolean inline = !hostile && "insecure".equals(policy);
        response.setContentType(hostile || contentType == null ? "application/octet-stream" : contentType);
        response.setHeader("X-Content-Type-Options", "nosniff");
        response.setHeader("Content-Disposition", (inline ? "inline" : "attachment") + "; " + fileNameParameters(fileName));
    }

    private static String fileNameParameters(String fileName) {
        String name = fileName == null ? "" : fileName;
        String ascii = name.replaceAll("[^\\x20-\\x7e]", "_").replace("\\", "\\\\").replace("\"", "\\\"");
        String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        return "filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded;
    }
}
