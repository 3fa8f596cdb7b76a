package com.norvonex.jira.attachcategory.mail;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.avatar.AvatarTranscoder;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.ServletContextProvider;
import com.atlassian.streams.api.UserProfile;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.servlet.ServletContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the images of one HTML mail as inline attachments (see {@link CustomMailAttachments}): images of the
 * Jira web application and avatars are referenced from the mail body as "cid:&lt;content id&gt;" and sent as
 * related body parts of the mail. An image used several times is attached once.
 * Images that cannot be attached are referenced by their absolute URL.
 */
public class MailAttachManagerImpl {

    private static final Logger log = LoggerFactory.getLogger(MailAttachManagerImpl.class);

    private static final String CID_PREFIX = "cid:";
    private static final String SVG_CONTENT_TYPE = "image/svg+xml";
    private static final String CONTENT_ID_HEADER = "Content-ID";
    private static final String IMAGES_FOLDER = "/images/";

    /**
     * Group 1 is the tag up to "=", group 2 the opening quote, group 3 the value up to the same
     * quote. So a double-quoted value may hold single quotes. Unquoted src values are not matched.
     * DOTALL lets a tag span lines.
     */
    private static final Pattern IMG_SRC_PATTERN =
            Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)\\2", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Digits only; a non-numeric avatar id does not match and falls through to the owner and path
     * checks.
     */
    private static final Pattern AVATAR_ID_PATTERN = Pattern.compile("[?&]avatarId=(\\d+)");
    /**
     * The owner id runs to the next "&" or "#" and is URL-decoded before the lookup.
     */
    private static final Pattern OWNER_ID_PATTERN = Pattern.compile("[?&]ownerId=([^&#]+)");

    private final AvatarService avatarService;
    private final AvatarManager avatarManager;
    private final AvatarTranscoder avatarTranscoder;
    private final UserManager userManager;
    private final ApplicationProperties applicationProperties;

    /**
     * Insertion order fixes the order of the body parts. An attachment equal to one already added
     * reuses its content id.
     */
    private final Map<CustomMailAttachment, String> contentIdByAttachment = new LinkedHashMap<>();

    /**
     * Components come from ComponentAccessor, so one instance can be made with new for each mail.
     */
    public MailAttachManagerImpl() {
        this.avatarService = ComponentAccessor.getAvatarService();
        this.avatarManager = ComponentAccessor.getAvatarManager();
        this.avatarTranscoder = ComponentAccessor.getComponent(AvatarTranscoder.class);
        this.userManager = ComponentAccessor.getUserManager();
        this.applicationProperties = ComponentAccessor.getApplicationProperties();
    }

    /**
     * @param path path of an image in the Jira web application, e.g. "/images/icons/comment_16.gif"
     * @return "cid:..." of the attached image; its absolute URL if the web application has no such image
     */
    public String getImageUrl(String path) {
        if (isWebAppResource(path)) {
            return addAttachment(CustomMailAttachments.newImageAttachment(path));
        }
        return toAbsoluteUrl(path);
    }

    /**
     * @param user the user, null for anonymous
     * @return "cid:..." of the attached avatar of the user
     */
    public String getAvatarUrl(@Nullable ApplicationUser user) {
        Avatar avatar = avatarService.getAvatar(user, user);
        if (avatar != null) {
            // A null user is described as "anonymous".
            return addAvatar(avatar, user == null ? "anonymous" : user.getUsername());
        }
        URI avatarUrl = avatarService.getAvatarURL(user, user, Avatar.Size.MEDIUM);
        // Empty string when there is neither an avatar nor an avatar URL.
        return avatarUrl == null ? "" : avatarUrl.toString();
    }

    /**
     * @param userProfile profile of the user (activity streams), e.g. the author of a smart comment
     * @return "cid:..." of the attached avatar of the user
     */
    public String getAvatarUrl(@Nullable UserProfile userProfile) {
        String userName = userProfile == null ? null : userProfile.getUsername();
        // A blank or unknown user name falls back to the avatar for no user.
        ApplicationUser user = StringUtils.isBlank(userName) ? null : userManager.getUserByName(userName);
        return getAvatarUrl(user);
    }

    /**
     * @param iconUrl URL of an avatar or image of this Jira, e.g. the icon URL of an issue type
     * @return "cid:..." of the attached image; the absolute URL if it cannot be attached
     */
    public String getAvatarByPath(String iconUrl) {
        return inlineImage(iconUrl).orElseGet(() -> toAbsoluteUrl(iconUrl));
    }

    /**
     * Attaches the images of this Jira that the HTML shows and points the img tags to the attachments.
     * Other images (other hosts, data URIs) stay as they are.
     *
     * @param html HTML, e.g. rendered wiki markup
     * @return the HTML with "cid:..." image sources
     */
    public String inlineImages(@Nullable String html) {
        if (html == null) {
            return null;
        }
        Matcher matcher = IMG_SRC_PATTERN.matcher(html);
        // Matcher.appendReplacement takes a StringBuilder only from Java 9 on.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String src = matcher.group(3);
            // Sources are HTML-escaped in markup (e.g. "&amp;" in a query), so the lookup uses the
            // unescaped value. The original escaped text stays when the image is not attached.
            String newSrc = inlineImage(StringEscapeUtils.unescapeHtml(src)).orElse(src);
            String quote = matcher.group(2);
            // quoteReplacement keeps "$" and "\" in the source from being read as group
            // references. The original quote character is reused.
            matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + quote + newSrc + quote));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * @return one inline body part per attached image, with its content id; images that cannot be read are left out
     */
    public Iterable<BodyPart> buildAttachmentsBodyParts() {
        List<BodyPart> bodyParts = new ArrayList<>();
        for (Map.Entry<CustomMailAttachment, String> entry : contentIdByAttachment.entrySet()) {
            try {
                BodyPart bodyPart = entry.getKey().buildBodyPart();
                if (bodyPart != null) {
                    // MIME wants the Content-ID in angle brackets, while the "cid:" reference in
                    // the body has none.
                    bodyPart.setHeader(CONTENT_ID_HEADER, "<" + entry.getValue() + ">");
                    bodyParts.add(bodyPart);
                }
            } catch (MessagingException | RuntimeException e) {
                log.warn("Cannot add image {} to the mail", entry.getValue(), e);
            }
        }
        return bodyParts;
    }

    private Optional<String> inlineImage(String url) {
        Optional<String> webAppPathOptional = toWebAppPath(url);
        if (!webAppPathOptional.isPresent()) {
            return Optional.empty();
        }
        String webAppPath = webAppPathOptional.get();

        Matcher avatarIdMatcher = AVATAR_ID_PATTERN.matcher(webAppPath);
        // Avatar ids are checked before owner ids and file paths. E.g.
        // "/secure/useravatar?avatarId=10122" attaches avatar 10122. An unknown id gives empty,
        // and callers keep or absolutise the URL.
        if (avatarIdMatcher.find()) {
            String avatarId = avatarIdMatcher.group(1);
            return Optional.ofNullable(avatarManager.getById(Long.valueOf(avatarId)))
                    .map(avatar -> addAvatar(avatar, "avatar " + avatarId));
        }

        Matcher ownerIdMatcher = OWNER_ID_PATTERN.matcher(webAppPath);
        if (ownerIdMatcher.find()) {
            return Optional.ofNullable(userManager.getUserByKey(decode(ownerIdMatcher.group(1))))
                    .map(this::getAvatarUrl);
        }

        // only the web application's images folder: its other files (WEB-INF, META-INF) are no images of a mail
        String resourcePath = FilenameUtils.normalize(StringUtils.substringBefore(StringUtils.substringBefore(webAppPath, "?"), "#"), true);
        return resourcePath != null && resourcePath.startsWith(IMAGES_FOLDER) && isWebAppResource(resourcePath)
                ? Optional.of(addAttachment(CustomMailAttachments.newImageAttachment(resourcePath)))
                : Optional.empty();
    }

    private String addAvatar(Avatar avatar, String avatarOwnerDescription) {
        CustomMailAttachment attachment = SVG_CONTENT_TYPE.equals(avatar.getContentType())
                ? CustomMailAttachments.newTranscodedAvatarAttachment(avatar, avatarOwnerDescription, avatarTranscoder)
                : CustomMailAttachments.newAvatarAttachment(avatar, avatarOwnerDescription, avatarManager);
        return addAttachment(attachment);
    }

    private String addAttachment(CustomMailAttachment attachment) {
        // getUniqueName runs only for the first of equal attachments; later equal ones get its id.
        return CID_PREFIX + contentIdByAttachment.computeIfAbsent(attachment, CustomMailAttachment::getUniqueName);
    }

    /**
     * @return the path inside the web application of a URL of this Jira (absolute, or relative to the host)
     */
    private Optional<String> toWebAppPath(String url) {
        if (StringUtils.isBlank(url)) {
            return Optional.empty();
        }
        String baseUrl = getBaseUrl();
        // Appending "/" keeps a base ending in "/jira" from matching "/jira2/...". An unset base
        // URL matches nothing here.
        if (!baseUrl.isEmpty() && url.startsWith(baseUrl + "/")) {
            return Optional.of(url.substring(baseUrl.length()));
        }
        if (url.startsWith("/") && !url.startsWith("//")) {
            String contextPath = getContextPath(baseUrl);
            return Optional.of(!contextPath.isEmpty() && url.startsWith(contextPath + "/")
                    ? url.substring(contextPath.length())
                    : url);
        }
        return Optional.empty();
    }

    private String toAbsoluteUrl(String url) {
        // The web-app path has the context path removed, and the base URL puts it back. URLs that
        // are not of this Jira come back unchanged.
        return toWebAppPath(url)
                .map(webAppPath -> getBaseUrl() + webAppPath)
                .orElse(url);
    }

    private boolean isWebAppResource(String path) {
        ServletContext servletContext = ServletContextProvider.getServletContext();
        // Without a servlet context, or for a path not starting with "/", nothing counts as a
        // web-app resource.
        if (servletContext == null || !path.startsWith("/")) {
            return false;
        }
        try {
            return servletContext.getResource(path) != null;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private String getBaseUrl() {
        String baseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL);
        // The trailing "/" is removed so base plus "/path" joins with a single slash. An unset
        // base URL gives "".
        return StringUtils.removeEnd(StringUtils.defaultString(baseUrl), "/");
    }

    private static String getContextPath(String baseUrl) {
        try {
            // E.g. a base URL with path "/jira/" gives "/jira". A base URL with no path, or a
            // malformed one, gives "".
            return StringUtils.removeEnd(StringUtils.defaultString(new URI(baseUrl).getPath()), "/");
        } catch (URISyntaxException e) {
            return "";
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this fallback is not reached.
            return value;
        }
    }
}
