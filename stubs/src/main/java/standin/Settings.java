package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/* The Jira stand-in's settings file: HTTP port, home folder, seed data file and the plug-in jars to load.
   Relative paths are read against the settings file's folder. */
public class Settings {
    private final Properties properties;
    private final File baseDir;

    public Settings(Properties properties, File baseDir) {
        this.properties = properties;
        this.baseDir = baseDir;
    }

    public static Settings load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return new Settings(properties, file.getAbsoluteFile().getParentFile());
    }

    public int getHttpPort() {
        return Integer.parseInt(properties.getProperty("http.port", "2990").trim());
    }

    public File getHome() {
        return file(properties.getProperty("jira.home", "target/jira-home"));
    }

    public File getSeedFile() {
        return file(properties.getProperty("seed.file", "seed.json"));
    }

    public List<File> getPlugins() {
        List<File> plugins = new ArrayList<>();
        for (String plugin : properties.getProperty("plugins", "").split(",")) {
            if (!plugin.trim().isEmpty()) {
                plugins.add(file(plugin.trim()));
            }
        }
        return plugins;
    }

    /* Active Objects databases in memory (tests) instead of files under the home folder */
    public boolean isDatabaseInMemory() {
        return Boolean.parseBoolean(properties.getProperty("ao.database.in-memory", "false").trim());
    }

    /* the Asterisk stand-in's AMI port (0: not started), its control port, manager login, secret and dialplan context */
    public int getAsteriskPort() {
        return Integer.parseInt(properties.getProperty("asterisk.port", "0").trim());
    }

    public int getAsteriskControlPort() {
        return Integer.parseInt(properties.getProperty("asterisk.control.port", "0").trim());
    }

    public String getAsteriskLogin() {
        return properties.getProperty("asterisk.login", "").trim();
    }

    public String getAsteriskSecret() {
        return properties.getProperty("asterisk.secret", "").trim();
    }

    public String getAsteriskContext() {
        return properties.getProperty("asterisk.context", "").trim();
    }

    private File file(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(baseDir, path);
    }
}
