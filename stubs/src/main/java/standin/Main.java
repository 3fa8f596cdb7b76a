package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import standin.host.JiraHost;

/* Starts the Jira stand-in with the plug-ins named in the settings file (default: standin.properties). */
public class Main {
    public static void main(String[] args) throws Exception {
        Settings settings = Settings.load(new File(args.length > 0 ? args[0] : "standin.properties"));
        final JiraHost host = JiraHost.start(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("Jira stand-in is up at " + host.getBaseUrl() + " (Ctrl+C stops it)");
        if (host.getAsterisk() == null) {
            Thread.currentThread().join();
        }
        System.out.println("Asterisk stand-in: type ring <ext> <client>, answer <ext>, hangup <ext>, channels, pauses, restart");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                System.out.println(host.getAsterisk().command(line));
            }
        }
        Thread.currentThread().join();
    }
}
