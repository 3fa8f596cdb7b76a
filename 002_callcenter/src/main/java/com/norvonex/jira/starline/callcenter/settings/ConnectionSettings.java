/*
 * Loads connection parameters once, in the constructor, from an XML properties file and exposes
 * them through getters. They cover Asterisk, the WebSocket server, a MySQL missed-calls database,
 * key files and a voicemail link pattern. An external file under the Jira web app's
 * WEB-INF/classes takes precedence over the copy bundled with the plugin. An IOException while
 * loading is only logged, which leaves the fields at their defaults.
 */
package com.norvonex.jira.starline.callcenter.settings;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionSettings {

    public static final Logger log = LoggerFactory.getLogger(ConnectionSettings.class);

    private String asteriskHost;
    private int asteriskPort;
    private String asteriskLogin;
    private String asteriskPassword;
    private String asteriskDialPrefix;

    private int websocketsPort;
    private String missedCallsUrl;
    private String missedCallsLogin;
    private String missedCallsPassword;

    private String certFilePath;
    private String keyFilePath;
    private String keyPassword;
    private ApplicationProperties applicationProperties;
    private String voiceBoxPattern;

    public ConnectionSettings(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
        try {
        	String jiraHome = ComponentAccessor.getComponent(JiraHome.class).getHomePath();
        	// getFullPathNoEndSeparator drops the last path segment, so a home of "/opt/app/home"
        	// gives "/opt/app/webapp/WEB-INF/classes".
        	String pathWebInfFolder = FilenameUtils.getFullPathNoEndSeparator(jiraHome) + "/webapp/WEB-INF/classes";
        	
        	
            File propertyFile = new File(pathWebInfFolder, "callcenter-plugin-connection.xml");
            Properties properties = new Properties();
            
            if (propertyFile.exists()) {
            	properties.loadFromXML(new FileInputStream(propertyFile));
            } else {
            	// Falls back to the copy on the plugin's own classpath.
            	InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("conf/connection.xml");
                properties.loadFromXML(inputStream);
            }
            // Every key read with a bare trim is required. A missing one makes trim throw
            // NullPointerException, which the IOException handler does not catch.
            asteriskHost = properties.getProperty("asterisk.host").trim();
            asteriskPort = Integer.parseInt(properties.getProperty("asterisk.port").trim());
            asteriskLogin = properties.getProperty("asterisk.login").trim();
            asteriskPassword = properties.getProperty("asterisk.password").trim();

            String prefix = properties.getProperty("asterisk.dial.prefix");
            // The dial prefix is optional and defaults to an empty string.
            asteriskDialPrefix = prefix == null ? "" : prefix.trim();

            websocketsPort = Integer.parseInt(properties.getProperty("websockets.port").trim());

            String mysqlHost = properties.getProperty("missed.calls.host").trim();
            String mysqlPort = properties.getProperty("missed.calls.port").trim();
            String mysqlDbName = properties.getProperty("missed.calls.dbname").trim();
            missedCallsUrl = "jdbc:mysql://" + mysqlHost + ":" + mysqlPort + "/" + mysqlDbName;
            missedCallsLogin = properties.getProperty("missed.calls.login").trim();
            missedCallsPassword = properties.getProperty("missed.calls.password").trim();

            certFilePath = properties.getProperty("cert.file.path").trim();
            keyFilePath = properties.getProperty("key.file.path").trim();
            keyPassword = properties.getProperty("key.password").trim();
            voiceBoxPattern = properties.getProperty("voice.box.link").trim();
        } catch (IOException e) {
            log.error ("Connection conf file not found", e);
        }
    }
    
    public String getWebSocketUrl() {
        String baseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL);
        // The text after "://" is cut at the first ':' or '/', which drops the base URL's own port
        // and context path.
        String host = baseUrl.split("://")[1].split("[:/]")[0];
        return "wss://" + host + ":" + websocketsPort + "/callcenter";
    }

    public String getAsteriskHost() {
        return asteriskHost;
    }

    public int getAsteriskPort() {
        return asteriskPort;
    }

    public String getAsteriskLogin() {
        return asteriskLogin;
    }

    public String getAsteriskPassword() {
        return asteriskPassword;
    }

    public String getAsteriskDialPrefix() {
        return asteriskDialPrefix;
    }

    public int getWebsocketsPort() {
        return websocketsPort;
    }

    public String getMissedCallsUrl() {
        return missedCallsUrl;
    }

    public String getMissedCallsLogin() {
        return missedCallsLogin;
    }

    public String getMissedCallsPassword() {
        return missedCallsPassword;
    }

    public String getAudioLink(String filepath) {
        // The file path is substituted into the configured pattern with String.format. A null path
        // yields null instead of a link.
        return filepath == null ? null : String.format(voiceBoxPattern, filepath);
    }

    public File getCertFile() {
        // A new File is built from the stored path on each call, and its existence is not checked
        // here.
        return new File(certFilePath);
    }

    public File getKeyFile() {
        return new File(keyFilePath);
    }

    public String getKeyPassword() {
        return keyPassword;
    }
}
