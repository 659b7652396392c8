/*
 * Drives Mentions on a real EditText under Robolectric by typing at the caret, inserting mentions
 * and editing around them. The builder's listeners put each reported query into a list and keep
 * the latest show or hide flag, and the tests assert on both.
 */
package com.bravadex.mentions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unity.mentions.libs.apl.com.aplmentions.models.Mention;

@RunWith(RobolectricTestRunner.class)
public class MentionsTest {

    private final List<String> queries = new ArrayList<>();
    private boolean suggestionsShown;
    private EditText editText;
    private Mentions mentions;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editText = new EditText(activity);
        mentions = new Mentions.Builder(activity, editText)
                .queryListener(queries::add)
                .suggestionsListener(display -> suggestionsShown = display)
                .build();
    }

    /**
     * Inserting at the selection end moves the caret past the new text, as typing does, and each
     * call is a text change that Mentions sees.
     */
    private void type(String text) {
        editText.getText().insert(editText.getSelectionEnd(), text);
    }

    private Mention mention(String publicId, String name) {
        Mention mention = new Mention();
        mention.setMentionPublicId(publicId);
        mention.setMentionName(name);
        return mention;
    }

    @Test
    public void reportsTheQueryAfterTheLastAtBeforeTheCaret() {
        // The "@" inside "me@x" is not used: only the last "@" before the caret counts, so the
        // query starts empty.
        type("me@x and @");
        assertEquals("", queries.get(queries.size() - 1));
        type("Bo");
        assertEquals("Bo", queries.get(queries.size() - 1));
        assertTrue(suggestionsShown);

        // A space ends the query, so the suggestions are hidden.
        type(" ");
        assertFalse(suggestionsShown);

        queries.clear();
        // Caret 4 sits right after "me@x", so typing "y" reports "xy", taken from that earlier
        // "@", and reports it only once.
        editText.setSelection(4);
        type("y");
        assertEquals(Collections.singletonList("xy"), queries);
    }

    @Test
    public void insertReplacesTheQueryAndFollowsLaterEdits() {
        type("Hi @bo");
        Mention bob = mention("id2", "Bob");
        // The query "@bo" is replaced by the name: "Hi @bo" becomes "Hi Bob" and the caret ends at
        // 6.
        mentions.insertMention(bob);
        assertEquals("Hi Bob", editText.getText().toString());
        assertEquals(6, editText.getSelectionEnd());
        assertFalse(suggestionsShown);
        assertEquals(Collections.singletonList(bob), mentions.getInsertedMentions());

        // Adding four characters and then deleting one moves Bob from 3 to 6. Alice goes in at 14
        // in "h. Hi Bob and Alice".
        editText.getText().insert(0, "Oh. ");
        editText.getText().delete(0, 1);
        type(" and @al");
        Mention alice = mention("id1", "Alice");
        mentions.insertMention(alice);
        assertEquals("h. Hi Bob and Alice", editText.getText().toString());
        assertEquals(6, bob.getMentionOffset());
        assertEquals(14, alice.getMentionOffset());

        // Inserting inside "Bob" at 8 drops that mention. Alice, shifted to 15 to 20, is then
        // dropped when 17 to 19 is cut from inside her name.
        editText.getText().insert(8, "o");
        assertEquals(Collections.singletonList(alice), mentions.getInsertedMentions());
        editText.getText().delete(17, 19);
        assertTrue(mentions.getInsertedMentions().isEmpty());
    }

    @Test
    public void insertWithoutAQueryGoesInAtTheCaret() {
        type("mail me@x ok @Za");
        // Caret 12 is right after "ok". The text after the last "@" before it ("x ok") holds a
        // space, so there is no query, and the name goes in at the caret without replacing
        // anything.
        editText.setSelection(12);
        Mention zack = mention("id3", "Zack");
        mentions.insertMention(zack);
        assertEquals("mail me@x okZack @Za", editText.getText().toString());
        assertEquals(12, zack.getMentionOffset());
    }

    @Test
    public void sequencesOfDifferentLengthsAreNotEqual() {
        // Sequences of different lengths must compare unequal even when one is a prefix of the
        // other.
        assertFalse(StringUtils.equals(new StringBuilder("ab"), new StringBuilder("abc")));
    }
}
