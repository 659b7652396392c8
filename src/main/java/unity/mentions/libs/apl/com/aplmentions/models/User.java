package unity.mentions.libs.apl.com.aplmentions.models;

/**
 * A user that can be mentioned, as Unity gives it: public id and nickname.
 */
public class User {

    private final String publicId;
    private final String nickname;

    public User(String publicId, String nickname) {
        this.publicId = publicId;
        this.nickname = nickname;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getNickname() {
        return nickname;
    }
}
