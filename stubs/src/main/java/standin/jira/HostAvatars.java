/*
 * Every avatar shows the same drawn silhouette, cached per pixel size; no uploaded or stored
 * avatar images exist, unlike Jira.
 */
package standin.jira;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.avatar.AvatarTranscoder;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Consumer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/* User avatars of the stand-in: every user has one default avatar (ids handed out on first use), anonymous users share
   one more; all show the same PNG silhouette, drawn once per size. URLs are <baseurl>/secure/useravatar?size=..&ownerId=
   <user key>&avatarId=<id>. Avatars are raster already, so the "rasterised" file is that PNG under <home>/data/avatars. */
public class HostAvatars implements AvatarService, AvatarManager, AvatarTranscoder {
    private final Users users;
    private final HostApplicationProperties applicationProperties;
    private final AtomicLong ids = new AtomicLong(10100);
    private final HostAvatar anonymous = new HostAvatar(ids.getAndIncrement(), null, "anonymous.png");
    private final Map<String, HostAvatar> byOwner = new ConcurrentHashMap<>();
    private final Map<Long, HostAvatar> byId = new ConcurrentHashMap<>(Map.of(anonymous.getId(), anonymous));
    private final Map<Integer, byte[]> images = new ConcurrentHashMap<>();

    public HostAvatars(Users users, HostApplicationProperties applicationProperties) {
        this.users = users;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public HostAvatar getAvatar(ApplicationUser remoteUser, ApplicationUser avatarUser) {
        HostUser owner = avatarUser == null ? null : users.getUserByKey(avatarUser.getKey());
        return owner == null ? anonymous : avatarOf(owner);
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        HostAvatar avatar = getAvatar(remoteUser, avatarUser);
        String baseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL);
        String query = "size=" + (size == null ? Avatar.Size.MEDIUM : size).name().toLowerCase(Locale.ROOT)
                + (avatar.getOwner() == null ? "" : "&ownerId=" + URLEncoder.encode(avatar.getOwner(), StandardCharsets.UTF_8))
                + "&avatarId=" + avatar.getId();
        return URI.create((baseUrl == null ? "" : baseUrl.replaceAll("/+$", "")) + "/secure/useravatar?" + query);
    }

    @Override
    public HostAvatar getById(Long avatarId) {
        if (avatarId != null && !byId.containsKey(avatarId)) {
            for (HostUser user : users.getUsers()) {
                avatarOf(user);
            }
        }
        return avatarId == null ? null : byId.get(avatarId);
    }

    @Override
    public void readAvatarData(Avatar avatar, ImageSize size, Consumer<InputStream> dataAccessor) throws IOException {
        try (InputStream in = new ByteArrayInputStream(image(pixels(size == null ? null : size.name())))) {
            dataAccessor.consume(in);
        }
    }

    @Override
    public File getOrCreateRasterizedAvatarFile(Avatar avatar, Avatar.Size size, InputStream avatarData) throws IOException {
        int pixels = pixels(size == null ? null : size.name());
        File folder = new File(applicationProperties.getHomePath(), "data/avatars");
        File file = new File(folder, (avatar instanceof HostAvatar ? ((HostAvatar) avatar).getId() : "avatar") + "_" + pixels + ".png");
        synchronized (this) {
            if (!file.isFile()) {
                Files.createDirectories(folder.toPath());
                Files.write(file.toPath(), image(pixels));
            }
        }
        return file;
    }

    private HostAvatar avatarOf(HostUser user) {
        return byOwner.computeIfAbsent(user.getKey(), key -> {
            HostAvatar avatar = new HostAvatar(ids.getAndIncrement(), key, "useravatar.png");
            byId.put(avatar.getId(), avatar);
            return avatar;
        });
    }

    private static int pixels(String size) {
        return "SMALL".equals(size) ? 16 : "LARGE".equals(size) ? 48 : 32;
    }

    /* a head and shoulders in white on grey-blue */
    private byte[] image(int pixels) {
        return images.computeIfAbsent(pixels, side -> {
            BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0x7A, 0x86, 0x9A));
            g.fillRect(0, 0, side, side);
            g.setColor(Color.WHITE);
            g.fillOval(side * 5 / 16, side * 3 / 16, side * 6 / 16, side * 6 / 16);
            g.fillOval(side * 3 / 16, side * 10 / 16, side * 10 / 16, side * 10 / 16);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }
}
