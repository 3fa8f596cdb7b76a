package standin.jira;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Collections;

/* Jira's own licences and server id in the stand-in. It has no licences: the list is empty and nothing here can add one.
   The server id is made once per Jira home, as Jira makes it at setup (four groups of four letters and digits), and kept
   in <home>/server-id. */
public class HostJiraLicenseManager implements JiraLicenseManager {
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private final JiraHome home;
    private String serverId;

    public HostJiraLicenseManager(JiraHome home) {
        this.home = home;
    }

    @Override
    public synchronized String getServerId() {
        if (serverId == null) {
            Path file = Paths.get(home.getHomePath(), "server-id");
            try {
                if (Files.isRegularFile(file)) {
                    serverId = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
                } else {
                    serverId = newServerId();
                    Files.createDirectories(file.getParent());
                    Files.write(file, serverId.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return serverId;
    }

    @Override
    public Iterable<LicenseDetails> getLicenses() {
        return Collections.emptyList();
    }

    private static String newServerId() {
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            id.append(i > 0 && i % 4 == 0 ? "-" : "").append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return id.toString();
    }
}
