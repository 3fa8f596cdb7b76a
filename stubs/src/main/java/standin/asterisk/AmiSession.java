/*
 * Challenge ignores AuthType, and Login checks only Key against the md5 of challenge plus secret,
 * so a plain Secret, which Asterisk accepts, never logs in here.
 */
package standin.asterisk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* One manager connection to the Asterisk stand-in: AMI packets are "Key: value" lines ended by an empty line. */
class AmiSession implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(AmiSession.class);

    private final AsteriskStandIn asterisk;
    private final Socket socket;
    private final List<AmiSession> sessions;
    private final String challenge = UUID.randomUUID().toString().replace("-", "").substring(0, 9);
    private volatile boolean loggedIn;

    AmiSession(AsteriskStandIn asterisk, Socket socket, List<AmiSession> sessions) {
        this.asterisk = asterisk;
        this.socket = socket;
        this.sessions = sessions;
    }

    @Override
    public void run() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            write("Asterisk Call Manager/4.0.3\r\n");
            Map<String, String> packet = new LinkedHashMap<>();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    if (!packet.isEmpty() && !handle(packet)) {
                        break;
                    }
                    packet = new LinkedHashMap<>();
                } else if (line.contains(":")) {
                    packet.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
                }
            }
        } catch (IOException e) {
            log.debug("AMI session ended", e);
        } finally {
            close();
        }
    }

    /* answers one action; false ends the session */
    private boolean handle(Map<String, String> action) throws IOException {
        String name = action.getOrDefault("action", "").toLowerCase();
        String actionId = action.get("actionid");
        if (name.equals("challenge")) {
            respond(actionId, "Success", "Challenge", challenge);
        } else if (name.equals("login")) {
            loggedIn = asterisk.authenticate(action.get("username"), action.get("key"), challenge);
            respond(actionId, loggedIn ? "Success" : "Error", "Message", loggedIn ? "Authentication accepted" : "Authentication failed");
            return loggedIn;
        } else if (!loggedIn) {
            respond(actionId, "Error", "Message", "Permission denied");
            return true;
        }
        asterisk.received(action.get("action"));
        if (name.equals("logoff")) {
            respond(actionId, "Goodbye", "Message", "Thanks for all the fish.");
            return false;
        } else if (name.equals("ping")) {
            respond(actionId, "Success", "Ping", "Pong");
        } else if (name.equals("coresettings")) {
            // These are three fixed fields, where Asterisk's reply carries many more.
            respond(actionId, "Success", "AMIversion", "4.0.3", "AsteriskVersion", "15.7.4", "SystemName", "asterisk-standin");
        } else if (name.equals("coreshowchannels")) {
            showChannels(actionId);
        } else if (name.equals("originate")) {
            String channel = action.getOrDefault("channel", "");
            // The reply comes at once and no OriginateResponse event follows it, unlike an Async
            // originate in Asterisk; Context, Priority and Async are ignored.
            String result = channel.startsWith("SIP/") ? asterisk.ring(channel.substring(4), action.get("exten")) : "no such channel";
            boolean queued = result.startsWith("ringing");
            respond(actionId, queued ? "Success" : "Error", "Message", queued ? "Originate successfully queued" : "Originate failed: " + result);
        } else if (name.equals("queuepause")) {
            // A missing Paused counts as paused and Queue is ignored, whereas Asterisk requires
            // Paused and rejects an interface that is in no queue.
            boolean paused = !"false".equalsIgnoreCase(action.get("paused"));
            asterisk.pause(action.get("interface"), paused);
            respond(actionId, "Success", "Message", paused ? "Interface paused successfully" : "Interface unpaused successfully");
        } else {
            respond(actionId, "Error", "Message", "Invalid/unknown command");
        }
        return true;
    }

    private void showChannels(String actionId) throws IOException {
        List<AsteriskStandIn.Channel> channels = asterisk.getChannels();
        respond(actionId, "Success", "EventList", "start", "Message", "Channels will follow");
        for (AsteriskStandIn.Channel channel : channels) {
            Map<String, String> event = new LinkedHashMap<>();
            event.put("Event", "CoreShowChannel");
            event.put("ActionID", actionId);
            event.put("Channel", channel.name);
            event.put("Uniqueid", channel.uniqueId);
            event.put("Context", channel.context);
            event.put("Extension", channel.extension);
            event.put("Priority", "1");
            event.put("ChannelState", channel.state.equals("Up") ? "6" : "5");
            event.put("ChannelStateDesc", channel.state);
            event.put("Application", "Dial");
            event.put("CallerIDNum", channel.extension);
            event.put("ConnectedLineNum", channel.client);
            event.put("Duration", String.valueOf((System.currentTimeMillis() - channel.started) / 1000));
            sendEvent(event);
        }
        Map<String, String> complete = new LinkedHashMap<>();
        complete.put("Event", "CoreShowChannelsComplete");
        complete.put("ActionID", actionId);
        complete.put("EventList", "Complete");
        complete.put("ListItems", String.valueOf(channels.size()));
        sendEvent(complete);
    }

    private void respond(String actionId, String response, String... fields) throws IOException {
        StringBuilder packet = new StringBuilder("Response: ").append(response).append("\r\n");
        if (actionId != null) {
            packet.append("ActionID: ").append(actionId).append("\r\n");
        }
        for (int i = 0; i + 1 < fields.length; i += 2) {
            packet.append(fields[i]).append(": ").append(fields[i + 1]).append("\r\n");
        }
        write(packet.append("\r\n").toString());
    }

    void sendEvent(Map<String, String> event) {
        // Each logged-in session gets every event, while Asterisk also filters by the Events
        // setting given at Login and by the user's read classes.
        if (!loggedIn) {
            return;
        }
        StringBuilder packet = new StringBuilder();
        for (Map.Entry<String, String> field : event.entrySet()) {
            if (field.getValue() != null) {
                packet.append(field.getKey()).append(": ").append(field.getValue()).append("\r\n");
            }
        }
        try {
            write(packet.append("\r\n").toString());
        } catch (IOException e) {
            close();
        }
    }

    private synchronized void write(String text) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    void close() {
        sessions.remove(this);
        try {
            socket.close();
        } catch (IOException e) {
            log.debug("Close failed", e);
        }
    }
}
