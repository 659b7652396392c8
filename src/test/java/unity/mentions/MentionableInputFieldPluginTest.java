/*
 * Drives the mention-aware input dialog that MentionableInputFieldPlugin opens, under Robolectric.
 * Each test builds the plugin for object Chat with three users and a characterLimit, finds the
 * EditText beside the send button and types by inserting at the cursor. It then reads the last
 * message logged under the Unity tag, a Chat callback carrying the message and mentions as JSON.
 * The main looper is idled after each edit or tap so posted view updates run before the asserts,
 * and the last two tests check the Mentions activity and UsersAdapter rebinding directly.
 */
package unity.mentions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import unity.mentions.libs.apl.com.aplmentions.R;
import unity.mentions.libs.apl.com.aplmentions.activities.Mentions;
import unity.mentions.libs.apl.com.aplmentions.adapters.UsersAdapter;
import unity.mentions.libs.apl.com.aplmentions.models.User;
import unity.mentions.libs.apl.com.aplmentions.unityWrapper.MentionableInputFieldPlugin;
import unity.mentions.libs.apl.com.aplmentions.utils.MentionableInputField;

@RunWith(RobolectricTestRunner.class)
public class MentionableInputFieldPluginTest {

    private MentionableInputField dialog;
    private EditText field;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A characterLimit of "0" lets any length through in these tests, while "5" and "7" cut typed
     * text.
     */
    private void open(String characterLimit) {
        HashMap<String, String> users = new HashMap<>();
        users.put("id1", "Alice");
        users.put("id2", "Bob");
        users.put("id3", "Malik");
        HashMap<String, String> config = new HashMap<>();
        config.put("characterLimit", characterLimit);
        new MentionableInputFieldPlugin("Chat", users, config);
        dialog = (MentionableInputField) ShadowDialog.getLatestDialog();
        // The field is taken as the first child of the send button's parent, so this depends on
        // the dialog's view order.
        field = (EditText) ((ViewGroup) dialog.GetSendButton().getParent()).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String text) {
        field.getText().insert(field.getSelectionEnd(), text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastUnity() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // This throws if nothing was logged under Unity yet, so callers act first.
        return logs.get(logs.size() - 1).msg;
    }

    private View view(int id) {
        return dialog.findViewById(id);
    }

    private void tapUser(String nickname) {
        RecyclerView list = (RecyclerView) view(R.id.mentions_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.user_full_name)).getText().toString().equals(nickname)) {
                long now = SystemClock.uptimeMillis();
                // A down and an up 10 ms apart, one pixel inside the row's top-left corner, make a
                // tap that the list routes to that row.
                float x = row.getLeft() + 1, y = row.getTop() + 1;
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(nickname + " not listed");
    }

    @Test
    public void opensFieldThatReportsEditsWithinTheCharacterLimit() {
        open("5");
        assertTrue(dialog.isShowing());
        assertEquals("OK", dialog.GetSendButton().getText().toString());
        assertEquals("Cancel", dialog.GetEscapeButton().getText().toString());
        assertEquals(View.GONE, view(R.id.mentions_list_layout).getVisibility());

        type("Hello world");
        assertEquals("Hello", field.getText().toString());
        assertEquals("Chat.OnMessageChanged({\"message\":\"Hello\",\"mentions\":{}})", lastUnity());
    }

    @Test
    public void suggestsMatchingUsersAndInsertsTheTappedOne() {
        open("0");
        type("Hi @LI");
        assertEquals(View.VISIBLE, view(R.id.mentions_list_layout).getVisibility());
        RecyclerView list = (RecyclerView) view(R.id.mentions_list);
        // @LI matches Alice and Malik but not Bob, ignoring case, so there are two rows, and the
        // first row's highlight covers the matched li.
        assertEquals(2, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.user_full_name);
        Spanned shown = (Spanned) name.getText();
        ForegroundColorSpan highlight = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        assertEquals("li", shown.toString().substring(shown.getSpanStart(highlight),
                shown.getSpanEnd(highlight)).toLowerCase());

        type("x");
        // No user contains lix, so the list is hidden and the empty view is shown.
        assertEquals(View.GONE, view(R.id.mentions_list).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.mentions_empty_view).getVisibility());

        field.getText().delete(field.length() - 1, field.length());
        shadowOf(Looper.getMainLooper()).idle();
        tapUser("Alice");
        // The tapped nickname replaces the typed @LI, at sign included.
        assertEquals("Hi Alice", field.getText().toString());
        assertEquals(View.GONE, view(R.id.mentions_list_layout).getVisibility());

        type(" hey");
        // The mention is still reported, as id to nickname, after more text follows it.
        assertEquals("Chat.OnMessageChanged({\"message\":\"Hi Alice hey\",\"mentions\":{\"id1\":\"Alice\"}})",
                lastUnity());
    }

    @Test
    public void doneSendsTheMessageAndCloses() {
        open("0");
        type("Hello @bo");
        tapUser("Bob");
        // Done here comes from the keyboard action, not from the OK button.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chat.OnMessageSent({\"message\":\"Hello Bob\",\"mentions\":{\"id2\":\"Bob\"}})", lastUnity());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void blankTextAndEscapeButtonCancel() {
        open("0");
        // Whitespace-only text counts as blank, so OK cancels instead of sending.
        type("  ");
        dialog.GetSendButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chat.OnCanceled()", lastUnity());
        assertFalse(dialog.isShowing());

        // A second plugin opens a new dialog and replaces both dialog and field.
        open("0");
        type("Hello");
        dialog.GetEscapeButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chat.OnCanceled()", lastUnity());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mentionCutShortByTheCharacterLimitIsNotReported() {
        open("7");
        type("Hi @Al");
        tapUser("Alice");
        // Replacing @Al with Alice gives "Hi Alice", 8 characters, which is cut to 7 as "Hi Alic",
        // and the cut mention is left out of mentions.
        assertEquals("Chat.OnMessageChanged({\"message\":\"Hi Alic\",\"mentions\":{}})", lastUnity());
    }

    @Test
    public void mentionsActivityOpensWithItsLayout() {
        Mentions activity = Robolectric.buildActivity(Mentions.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // One child means the activity set exactly one root view as its content.
        assertEquals(1, content.getChildCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRowReboundToAUserWithoutANicknameShowsNoName() {
        UsersAdapter adapter = new UsersAdapter(UnityPlayer.currentActivity);
        adapter.addAll(Arrays.asList(new User("id1", "Alice"), new User("id4", " ")));
        // The raw cast lets the test call createViewHolder and bindViewHolder whatever holder type
        // the adapter declares.
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter) adapter;
        RecyclerView.ViewHolder row = rows.createViewHolder(new FrameLayout(UnityPlayer.currentActivity), 0);
        rows.bindViewHolder(row, 0);
        // Rebinding the row from Alice to the user named by a single space must clear the old
        // name, leaving empty text rather than Alice or the space.
        rows.bindViewHolder(row, 1);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.user_full_name)).getText().toString());
    }
}
