package com.norvonex.jira.starline.callcenter;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import standin.Settings;
import standin.host.JiraHost;

/* Boots the Jira stand-in in-process with this plug-in and the project's seed data (tests run in the project root). */
public final class CallcenterHost {
    public static final String REST = "/rest/callcenter/1.0";

    private CallcenterHost() {
    }

    public static JiraHost start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("http.port", "0");
        settings.setProperty("jira.home", Files.createTempDirectory("jira-home").toString());
        settings.setProperty("seed.file", "seed.json");
        settings.setProperty("plugins", "002_callcenter/target/classes");
        settings.setProperty("ao.database.in-memory", "true");
        return JiraHost.start(new Settings(settings, new File(".").getAbsoluteFile()));
    }

    public static JsonElement getJson(JiraHost host, String user, String path) throws Exception {
        return JsonParser.parseString(get(host, user, path));
    }

    public static String get(JiraHost host, String user, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }
}
