/*
 * Holds a mentioned user's name, public id and the character offset of the inserted name in the
 * text, all exposed through Mentionable.
 */
package unity.mentions.libs.apl.com.aplmentions.models;

import com.bravadex.mentions.Mentionable;

/**
 * A user mentioned in the input field.
 */
public class Mention implements Mentionable {

    private String mentionName;
    private String mentionPublicId;
    private int mentionOffset;

    @Override
    public String getMentionPublicId() {
        return mentionPublicId;
    }

    public void setMentionPublicId(String mentionPublicId) {
        this.mentionPublicId = mentionPublicId;
    }

    @Override
    public String getMentionName() {
        return mentionName;
    }

    public void setMentionName(String mentionName) {
        this.mentionName = mentionName;
    }

    @Override
    public int getMentionOffset() {
        return mentionOffset;
    }

    /**
     * Mentions moves this offset when text before the name changes; the tests check this after
     * such edits.
     */
    @Override
    public void setMentionOffset(int mentionOffset) {
        this.mentionOffset = mentionOffset;
    }
}
