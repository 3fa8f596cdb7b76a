package standin.jira;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.spi.UserProfileAccessor;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/* Activity streams' view of the host's users: user name, full name, profile page and avatar. An unknown user name gets a
   profile with the name as full name; anonymous is user name "" and full name "Anonymous". */
public class HostUserProfiles implements UserProfileAccessor {
    private final Users users;
    private final HostApplicationProperties applicationProperties;
    private final AvatarService avatarService;

    public HostUserProfiles(Users users, HostApplicationProperties applicationProperties, AvatarService avatarService) {
        this.users = users;
        this.applicationProperties = applicationProperties;
        this.avatarService = avatarService;
    }

    @Override
    public UserProfile getUserProfile(String username) {
        HostUser user = users.getUserByName(username);
        if (user == null) {
            return username == null ? getAnonymousUserProfile() : new Profile(username, username, profileUrl(username), null);
        }
        return new Profile(user.getName(), user.getDisplayName(), profileUrl(user.getName()),
                avatarService.getAvatarURL(null, user, Avatar.Size.MEDIUM));
    }

    @Override
    public UserProfile getAnonymousUserProfile() {
        return new Profile("", "Anonymous", null, avatarService.getAvatarURL(null, null, Avatar.Size.MEDIUM));
    }

    private URI profileUrl(String username) {
        String baseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL);
        return URI.create((baseUrl == null ? "" : baseUrl.replaceAll("/+$", "")) + "/secure/ViewProfile.jspa?name="
                + URLEncoder.encode(username, StandardCharsets.UTF_8));
    }

    public static final class Profile implements UserProfile {
        private final String username;
        private final String fullName;
        private final URI profilePageUri;
        private final URI profilePictureUri;

        Profile(String username, String fullName, URI profilePageUri, URI profilePictureUri) {
            this.username = username;
            this.fullName = fullName;
            this.profilePageUri = profilePageUri;
            this.profilePictureUri = profilePictureUri;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getFullName() {
            return fullName;
        }

        /* null for anonymous */
        public URI getProfilePageUri() {
            return profilePageUri;
        }

        /* null for an unknown user */
        public URI getProfilePictureUri() {
            return profilePictureUri;
        }

        @Override
        public String toString() {
            return username.isEmpty() ? fullName : fullName + " (" + username + ")";
        }
    }
}
