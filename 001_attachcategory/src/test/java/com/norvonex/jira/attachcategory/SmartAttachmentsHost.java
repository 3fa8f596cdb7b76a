package com.norvonex.jira.attachcategory;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import standin.Settings;
import standin.host.JiraHost;

/* Boots the Jira stand-in in-process as the README's start does (the call centre beside this plug-in), with the
   project's seed data; requests go over HTTP as seed users (password = user name). */
public final class SmartAttachmentsHost {
    public static final String KEY = "com.norvonex.jira.smart-attachments";
    public static final String REST = "/rest/smart-attachments/1.0";

    private SmartAttachmentsHost() {
    }

    public static JiraHost start() throws Exception {
        // A fresh temporary home with in-memory databases, so each start is independent.
        return start(Files.createTempDirectory("jira-home").toString(), true);
    }

    /* with the Active Objects databases as files under the given Jira home, kept from one start to the next */
    public static JiraHost start(String home) throws Exception {
        return start(home, false);
    }

    private static JiraHost start(String home, boolean databaseInMemory) throws Exception {
        Properties settings = new Properties();
        // standin.properties and the plug-in paths below are read relative to the working
        // directory. Tests must run from the directory that holds both modules, after both are
        // built.
        try (InputStream in = new FileInputStream("standin.properties")) {
            settings.load(in);
        }
        // Port 0 lets the system choose a free port; requests use host.getBaseUrl().
        settings.setProperty("http.port", "0");
        // the call centre runs beside without its Asterisk, so that test runs do not share the AMI port
        settings.setProperty("asterisk.port", "0");
        settings.setProperty("jira.home", home);
        settings.setProperty("plugins", "002_callcenter/target/callcenter.jar,001_attachcategory/target/classes");
        settings.setProperty("ao.database.in-memory", String.valueOf(databaseInMemory));
        return JiraHost.start(new Settings(settings, new File(".").getAbsoluteFile()));
    }

    public static void license(JiraHost host) {
        // A licence without an error counts as active. Setting null removes it again.
        host.getPlugin(KEY).getLicenseManager().setLicense(new PluginLicense() {
            public Option<LicenseError> getError() {
                return Option.none();
            }
        });
    }

    /* a request; a body of "a=1&b=2" form is sent as a form, anything else as JSON; with the XSRF header that the plug-in's
       own front end sends */
    public static HttpResponse<String> send(JiraHost host, String user, String method, String path, String body) throws Exception {
        // A body starting with "{" or "[" is sent as JSON, any other as a form. A null body sends
        // no body and no Content-Type.
        boolean json = body != null && (body.startsWith("{") || body.startsWith("["));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .header("X-Atlassian-Token", "no-check")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", json ? "application/json" : "application/x-www-form-urlencoded");
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /* the JSON answer of a request that must succeed */
    public static JsonElement call(JiraHost host, String user, String method, String path, String body) throws Exception {
        HttpResponse<String> response = send(host, user, method, REST + path, body);
        // Any status other than 200 fails the test with the answer's body.
        if (response.statusCode() != 200) {
            throw new AssertionError(method + " " + path + " answered " + response.statusCode() + ": " + response.body());
        }
        return JsonParser.parseString(response.body());
    }

    /* uploads files to an issue as Jira's "attach files" does (name, content, name, content ...) */
    public static HttpResponse<String> attach(JiraHost host, String user, String issueKey, String... namesAndContents) throws Exception {
        return multipart(host, user, "/rest/api/2/issue/" + issueKey + "/attachments", null, namesAndContents);
    }

    /* creates an issue from the create dialog with files attached to it */
    public static HttpResponse<String> createIssue(JiraHost host, String user, String issueJson, String... namesAndContents) throws Exception {
        return multipart(host, user, "/rest/api/2/issue", issueJson, namesAndContents);
    }

    private static HttpResponse<String> multipart(JiraHost host, String user, String path, String issueJson, String... files) throws Exception {
        // A fixed boundary; file contents must not contain it.
        String boundary = "----standin-boundary";
        StringBuilder body = new StringBuilder();
        if (issueJson != null) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"issue\"\r\nContent-Type: application/json\r\n\r\n")
                    .append(issueJson).append("\r\n");
        }
        // Pairs of name and content; an odd last element is ignored.
        for (int i = 0; i + 1 < files.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(files[i])
                    .append("\"\r\nContent-Type: text/plain\r\n\r\n").append(files[i + 1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    public static String form(String... namesAndValues) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            // Values are URL-encoded, names are not, so names must be plain.
            form.append(form.length() == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return form.toString();
    }
}
