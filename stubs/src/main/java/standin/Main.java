package standin;

import java.io.File;

import standin.host.JiraHost;

/* Starts the Jira stand-in with the plug-ins named in the settings file (default: standin.properties). */
public class Main {
    public static void main(String[] args) throws Exception {
        Settings settings = Settings.load(new File(args.length > 0 ? args[0] : "standin.properties"));
        final JiraHost host = JiraHost.start(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("Jira stand-in is up at " + host.getBaseUrl() + " (Ctrl+C stops it)");
        Thread.currentThread().join();
    }
}
