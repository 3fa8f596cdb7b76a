package standin.asterisk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Asterisk PBX stand-in (stubs/): a small AMI server on localhost for the call centre. It keeps real channels of the
   operators' extensions (SIP/<ext>) in one dialplan context, answers the actions the plug-in sends (Challenge, Login,
   Ping, CoreSettings, CoreShowChannels, Originate, QueuePause, Logoff) and sends ExtensionStatus events as a channel
   rings, is answered and hangs up. A person drives calls with text commands, typed on the stand-in's console or sent
   to its control port: ring <ext> <client>, answer <ext>, hangup <ext>, channels, pauses, restart. */
public class AsteriskStandIn {
    private static final Logger log = LoggerFactory.getLogger(AsteriskStandIn.class);

    private final int port;
    private final int controlPort;
    private final String login;
    private final String secret;
    private final String context;
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, Boolean> pauses = new LinkedHashMap<>();
    private final List<AmiSession> sessions = new CopyOnWriteArrayList<>();
    private final List<String> actions = new CopyOnWriteArrayList<>();
    private final AtomicInteger logins = new AtomicInteger();
    private final AtomicInteger channelIds = new AtomicInteger();
    private volatile ServerSocket amiSocket;
    private volatile Thread amiAcceptor;
    private volatile ServerSocket controlSocket;

    public AsteriskStandIn(int port, int controlPort, String login, String secret, String context) {
        this.port = port;
        this.controlPort = controlPort;
        this.login = login;
        this.secret = secret;
        this.context = context;
    }

    public void start() throws IOException {
        amiSocket = new ServerSocket();
        amiAcceptor = listen(amiSocket, port, this::acceptAmi, "asterisk-ami");
        if (controlSocket == null && controlPort > 0) {
            controlSocket = new ServerSocket();
            listen(controlSocket, controlPort, this::acceptControl, "asterisk-control");
        }
        log.info("Asterisk stand-in: AMI on localhost:{}, control on localhost:{}", port, controlPort);
    }

    /* closes the AMI port and every manager connection; channels stay */
    public void stopAmi() {
        close(amiSocket);
        try {
            // the closed port is let go only once its accept thread has woken up: wait for it, so start() can bind again
            if (amiAcceptor != null) {
                amiAcceptor.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (AmiSession session : sessions) {
            session.close();
        }
    }

    public void stop() {
        stopAmi();
        close(controlSocket);
    }

    public int getLogins() {
        return logins.get();
    }

    /* the names of the actions received from logged-in managers, in order */
    public List<String> getActions() {
        return actions;
    }

    public synchronized Map<String, Boolean> getPauses() {
        return new LinkedHashMap<>(pauses);
    }

    public synchronized List<Channel> getChannels() {
        return new ArrayList<>(channels.values());
    }

    /* one control command; answers a line of text */
    public String command(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0].toLowerCase()) {
                case "ring":
                    return ring(words[1], words[2]);
                case "answer":
                    return answer(words[1]);
                case "hangup":
                    return hangup(words[1]);
                case "channels":
                    return getChannels().toString();
                case "pauses":
                    return getPauses().toString();
                case "restart":
                    stopAmi();
                    start();
                    return "restarted";
                default:
                    return "commands: ring <ext> <client> | answer <ext> | hangup <ext> | channels | pauses | restart";
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return "missing argument: " + line;
        } catch (IOException e) {
            return "failed: " + e.getMessage();
        }
    }

    /* a client's call rings on an operator's extension */
    public synchronized String ring(String extension, String client) {
        // An extension holds one channel at most, so a second ring reports busy, where Asterisk
        // can hold several channels on one peer.
        if (channels.containsKey(extension)) {
            return "busy: " + channels.get(extension);
        }
        Channel channel = new Channel(extension, client, context, channelIds.incrementAndGet());
        channels.put(extension, channel);
        // ExtensionStatus is the only event sent for a call; Asterisk would also send Newchannel,
        // Newstate and Hangup events.
        extensionStatus(extension, 8, "Ringing");
        return "ringing: " + channel;
    }

    public synchronized String answer(String extension) {
        Channel channel = channels.get(extension);
        if (channel == null) {
            return "no call on " + extension;
        }
        channel.state = "Up";
        extensionStatus(extension, 1, "InUse");
        return "answered: " + channel;
    }

    public synchronized String hangup(String extension) {
        Channel channel = channels.remove(extension);
        if (channel == null) {
            return "no call on " + extension;
        }
        extensionStatus(extension, 0, "Idle");
        return "hung up: " + channel;
    }

    boolean authenticate(String user, String key, String challenge) {
        boolean ok = login.equals(user) && key != null && key.equalsIgnoreCase(md5(challenge + secret));
        if (ok) {
            logins.incrementAndGet();
        }
        return ok;
    }

    void received(String action) {
        actions.add(action);
    }

    synchronized void pause(String anInterface, boolean paused) {
        pauses.put(anInterface, paused);
    }

    private void extensionStatus(String extension, int status, String text) {
        Map<String, String> event = new LinkedHashMap<>();
        event.put("Event", "ExtensionStatus");
        event.put("Exten", extension);
        event.put("Context", context);
        // The hint is always SIP/<ext>, whether or not the dialplan has one; Asterisk sends
        // ExtensionStatus only for extensions that have a hint.
        event.put("Hint", "SIP/" + extension);
        event.put("Status", String.valueOf(status));
        event.put("StatusText", text);
        for (AmiSession session : sessions) {
            session.sendEvent(event);
        }
    }

    private void acceptAmi(Socket socket) throws IOException {
        AmiSession session = new AmiSession(this, socket, sessions);
        sessions.add(session);
        new Thread(session, "asterisk-ami-session").start();
    }

    private void acceptControl(Socket socket) {
        new Thread(() -> {
            try (Socket s = socket;
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        out.println(command(line));
                    }
                }
            } catch (IOException e) {
                log.debug("Control connection closed", e);
            }
        }, "asterisk-control-session").start();
    }

    private interface Acceptor {
        void accept(Socket socket) throws IOException;
    }

    private static Thread listen(ServerSocket serverSocket, int port, Acceptor acceptor, String name) throws IOException {
        serverSocket.setReuseAddress(true);
        // Both ports bind the loopback address only, unlike Asterisk, whose manager bind address
        // is configured.
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    acceptor.accept(serverSocket.accept());
                } catch (IOException e) {
                    log.debug("{} stopped accepting", name, e);
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void close(ServerSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log.debug("Close failed", e);
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /* an operator's live channel: SIP/<ext>, the client on the other end, its state and Asterisk's unique id */
    public static class Channel {
        final String extension;
        final String client;
        final String context;
        final String uniqueId;
        final String name;
        final long started = System.currentTimeMillis();
        volatile String state = "Ringing";

        Channel(String extension, String client, String context, int id) {
            this.extension = extension;
            this.client = client;
            this.context = context;
            this.uniqueId = (started / 1000) + "." + id;
            this.name = String.format("SIP/%s-%08x", extension, id);
        }

        public String getExtension() {
            return extension;
        }

        public String getClient() {
            return client;
        }

        public String getState() {
            return state;
        }

        @Override
        public String toString() {
            return name + " " + state + " client " + client;
        }
    }
}
