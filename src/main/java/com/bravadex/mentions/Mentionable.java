package com.bravadex.mentions;

/**
 * Something that can be mentioned in the text: a public id, the name written into the text, and
 * where that name starts in the text.
 */
public interface Mentionable {

    String getMentionPublicId();

    String getMentionName();

    /**
     * Index in the text where the mention name starts; kept in step with edits by {@link Mentions}.
     */
    int getMentionOffset();

    void setMentionOffset(int offset);
}
