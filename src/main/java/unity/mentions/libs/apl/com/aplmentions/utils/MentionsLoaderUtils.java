package unity.mentions.libs.apl.com.aplmentions.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unity.mentions.libs.apl.com.aplmentions.models.User;

/**
 * Searches the users that can be mentioned, given as publicId to nickname.
 */
public class MentionsLoaderUtils {

    private final HashMap<String, String> users;

    public MentionsLoaderUtils(HashMap<String, String> users) {
        this.users = users;
    }

    /**
     * The users whose nickname contains the query, ignoring case.
     */
    public List<User> searchUsers(String query) {
        List<User> found = new ArrayList<>();
        String lowerQuery = query.toLowerCase(Locale.US);
        for (Map.Entry<String, String> user : users.entrySet()) {
            if (user.getValue().toLowerCase(Locale.US).contains(lowerQuery)) {
                found.add(new User(user.getKey(), user.getValue()));
            }
        }
        return found;
    }
}
