package standin.jira;

import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.spi.UserProfileAccessor;

/* Activity streams' view of the host's users: user name and full name. An unknown user name gets a profile with the
   name as full name; anonymous is user name "" and full name "Anonymous". */
public class HostUserProfiles implements UserProfileAccessor {
    private final Users users;

    public HostUserProfiles(Users users) {
        this.users = users;
    }

    @Override
    public UserProfile getUserProfile(String username) {
        HostUser user = users.getUserByName(username);
        if (user == null) {
            return username == null ? getAnonymousUserProfile() : new Profile(username, username);
        }
        return new Profile(user.getName(), user.getDisplayName());
    }

    @Override
    public UserProfile getAnonymousUserProfile() {
        return new Profile("", "Anonymous");
    }

    public static final class Profile implements UserProfile {
        private final String username;
        private final String fullName;

        Profile(String username, String fullName) {
            this.username = username;
            this.fullName = fullName;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getFullName() {
            return fullName;
        }

        @Override
        public String toString() {
            return username.isEmpty() ? fullName : fullName + " (" + username + ")";
        }
    }
}
