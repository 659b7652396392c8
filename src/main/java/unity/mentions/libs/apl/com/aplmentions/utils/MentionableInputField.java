/*
 * Dialog anchored at the bottom of the screen that holds the message EditText, a send button and a
 * mentions suggestion list. It is wired both to the Mentions library and to
 * MentionableInputFieldPlugin. The constructor parses the config, builds the window and views, and
 * then shows the dialog. The library reports queries to onQueryReceived, which fills UsersAdapter
 * from MentionsLoaderUtils, and tapping a suggestion inserts a Mention. Every text change is
 * forwarded to the plugin with the current mentions. The send button and the Done key go to
 * onClick, which either sends or cancels; the back key always cancels through plugin.Close(true).
 */
package unity.mentions.libs.apl.com.aplmentions.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravadex.mentions.Mentionable;
import com.bravadex.mentions.Mentions;
import com.bravadex.mentions.QueryListener;
import com.bravadex.mentions.SuggestionsListener;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import unity.mentions.libs.apl.com.aplmentions.R;
import unity.mentions.libs.apl.com.aplmentions.adapters.RecyclerItemClickListener;
import unity.mentions.libs.apl.com.aplmentions.adapters.UsersAdapter;
import unity.mentions.libs.apl.com.aplmentions.models.Mention;
import unity.mentions.libs.apl.com.aplmentions.models.User;
import unity.mentions.libs.apl.com.aplmentions.unityWrapper.MentionableInputFieldPlugin;

/**
 * Manages the logic behind the mentions input field view.
 */
public class MentionableInputField extends Dialog implements QueryListener, SuggestionsListener, TextWatcher, View.OnClickListener {

    /**
     * characterLimit stays 0 when the config has no limit key, and setupEditText then adds no
     * length filter.
     */
    class InputFieldConfig {
        public int characterLimit;
    }

    private Button sendCommentButton;
    private EditText commentField;

    private Activity context;
    private Mentions mentions;
    // Figures out working with mentions and list of mentions.
    private MentionsLoaderUtils mentionsLoaderUtils;
    private UsersAdapter usersAdapter;
    private RelativeLayout commentView;
    private MentionableInputFieldPlugin plugin;
    /**
     * Must be set before setupEditText runs, because that method reads characterLimit.
     */
    private InputFieldConfig config;

    /**
     * The dialog used as mentions input field.
     */
    public MentionableInputField(Activity context, MentionableInputFieldPlugin plugin, HashMap<String, String> users, HashMap<String, String> inConfig) {
        super(context);
        Log.i("APLMention","Input Field Contructor");

        this.context = context;
        this.plugin = plugin;

        // The config is parsed first because initMentionableInputField reaches setupEditText,
        // which reads it. show() comes last, after all views exist.
        config = configInputField(inConfig);
        initMentionableInputField(users);
        show();



    }

    /**
     * Examples: "140" gives 140. "0" or "-5" gives Integer.MAX_VALUE, which is effectively
     * unlimited. "abc" is logged and also gives MAX_VALUE. A null or empty map leaves the limit at
     * 0.
     */
    private InputFieldConfig configInputField(HashMap<String, String> inConfig) {
        InputFieldConfig inputFieldConfig = new InputFieldConfig();

        if (inConfig != null && !inConfig.isEmpty()) {
            if (inConfig.containsKey("characterLimit")) {
                try {
                    int limit = Integer.parseInt(inConfig.get("characterLimit"));
                    if (limit <= 0) limit = Integer.MAX_VALUE;
                    inputFieldConfig.characterLimit = limit;
                } catch (NumberFormatException e) {
                    Log.i("APLMention", "Could not parse character limit " + e);
                    inputFieldConfig.characterLimit = Integer.MAX_VALUE;
                }
            }
        }

        return inputFieldConfig;
    }

    private void initMentionableInputField(HashMap<String, String> users) {
        LayoutInflater inflater = LayoutInflater.from(context);
        commentView = (RelativeLayout) inflater.inflate(R.layout.comment_view, null, false);
        getWindow().setGravity(Gravity.BOTTOM);

        // requestFeature has to come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(commentView);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        // With these flags cleared, the screen behind the dialog is not dimmed and the system bars
        // are not translucent.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The order matters: setupWindowMainView creates commentField and sendCommentButton, which
        // initMentionsLib and setupSendButtonTextWatcher then use.
        setupWindowMainView();
        initMentionsLib(users);
        setupMentionsList();
        setupSendButtonTextWatcher();
    }

    private void initMentionsLib(HashMap<String, String> users) {

        // Binds the library to commentField and routes its suggestion and query callbacks to this
        // dialog.
        this.mentions = new Mentions.Builder(context, commentField)
                .suggestionsListener(this)
                .queryListener(this)
                .build();

        mentionsLoaderUtils = new MentionsLoaderUtils(users);
    }

    private EditText setupEditText(ViewGroup viewGroup, Button sendButton) {
        EditText editText = new EditText(context) {
            @Override
            public final boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Back is caught before the keyboard handles it and cancels the whole input. The
                // search key is consumed without doing anything.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    plugin.Close(true);
                    return true;
                } else return keyCode == KeyEvent.KEYCODE_SEARCH || super.onKeyPreIme(keyCode, event);
            }

            @Override
            public final void onWindowFocusChanged(boolean hasFocus) {
                // Opens the soft keyboard each time the window regains focus.
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(this, 0);
                }
            }
        };

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // LEFT_OF refers to the button's id, so the button's id must already be set;
        // setupSendButton does this.
        layoutParams.addRule(RelativeLayout.LEFT_OF, sendButton.getId());

        editText.setLayoutParams(layoutParams);
        // Registers this dialog as a watcher, so afterTextChanged reports every edit to the
        // plugin.
        editText.addTextChangedListener(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        editText.setClickable(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        editText.setText("");
        editText.setHint("");
        // For example, a limit of 140 appends LengthFilter(140) after any existing filters, which
        // are copied across so they keep working.
        if (config.characterLimit > 0) {
            InputFilter[] editTextFilters = editText.getFilters();
            InputFilter[] newFilters;
            if (editTextFilters != null && editTextFilters.length > 0) {
                newFilters = new InputFilter[editTextFilters.length + 1];

                for (int i = 0; i < editTextFilters.length; i++)
                    newFilters[i] = editTextFilters[i];
                newFilters[editTextFilters.length] = new InputFilter.LengthFilter(config.characterLimit);
            }
            else {
                newFilters = new InputFilter[] { new InputFilter.LengthFilter(config.characterLimit) };
            }

            editText.setFilters(newFilters);
        }

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the keyboard shown and resizes the window so the dialog stays above
                    // it.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager
                            .LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done behaves like the send button. onClick receives a null view, which it does
                // not read.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClick(null);
                    return true;
                }
                return false;
            }
        });

        return editText;
    }

    /**
     * A tapped row is mapped back to its User and turned into a Mention with the same nickname and
     * public id; a null user is skipped.
     */
    private void setupMentionsList() {
        RecyclerView mentionsList = (RecyclerView) ViewUtils.findViewById(commentView, R.id.mentions_list);

        mentionsList.setLayoutManager(new LinearLayoutManager(context));

        usersAdapter = new UsersAdapter(context);
        mentionsList.setAdapter(usersAdapter);
        mentionsList.setScrollContainer(true);

        mentionsList.addOnItemTouchListener(new RecyclerItemClickListener(context,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        User user = usersAdapter.getItem(position);
                        if (user != null) {
                            Mention mention = new Mention();
                            mention.setMentionName(user.getNickname());
                            mention.setMentionPublicId(user.getPublicId());
                            mentions.insertMention(mention);
                        }
                    }
                }));


    }

    private Button setupSendButton(ViewGroup viewGroup) {
        Button sendButton = new Button(context);
        // getIdentifier returns the id of the platform "ok" string, and setText(int) resolves that
        // resource.
        sendButton.setText(context.getResources().getIdentifier("ok", "string", "android"));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout
                .LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        sendButton.setLayoutParams(layoutParams);
        sendButton.setBackgroundColor(Color.TRANSPARENT);
        sendButton.setOnClickListener(this);
        // This id is what the edit text's LEFT_OF rule refers to.
        sendButton.setId(0x3f050002);

        return sendButton;
    }

    /**
     * The button text uses the full colour when there is any text and the faded colour when the
     * field is empty. Whitespace-only text counts as non-empty here.
     */
    private void setupSendButtonTextWatcher() {
        final int orange = ContextCompat.getColor(context, R.color.mentions_default_color);
        final int orangeFaded = ContextCompat.getColor(context, R.color.orange_faded);

        commentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //noop
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //noop
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0)
                    sendCommentButton.setTextColor(orange);
                else
                    sendCommentButton.setTextColor(orangeFaded);
            }
        });
    }

    private void setupWindowMainView() {
        RelativeLayout mainViewLayout = new RelativeLayout(context);
        mainViewLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mainViewLayout.setBackgroundColor(Color.WHITE);

        // The button is built before the edit text because the edit text's layout rule needs the
        // button's id.
        sendCommentButton = setupSendButton(mainViewLayout);
        commentField = setupEditText(mainViewLayout, sendCommentButton);
        mainViewLayout.addView(commentField);
        mainViewLayout.addView(sendCommentButton);
        // setPadding takes raw pixels.
        mainViewLayout.setPadding(16, 16, 16, 16);

        // The row is placed inside linearLayout2 of the inflated comment_view.
        ViewGroup sendViewLayout = (ViewGroup) ViewUtils.findViewById(commentView, R.id.linearLayout2);
        sendViewLayout.addView(mainViewLayout);
    }

    /**
     * The outer container is always made visible. The flag picks between the list and the empty
     * view.
     */
    private void showMentionsList(boolean show) {
        ViewUtils.showView(commentView, R.id.mentions_list_layout);
        if (show) {
            ViewUtils.showView(commentView, R.id.mentions_list);
            ViewUtils.hideView(commentView, R.id.mentions_empty_view);
        } else {
            ViewUtils.hideView(commentView, R.id.mentions_list);
            ViewUtils.showView(commentView, R.id.mentions_empty_view);
        }
    }

    /**
     * Looked up in the inflated layout on every call; the plugin attaches the cancel listener to
     * it.
     */
    public Button GetEscapeButton()
    {
        return (Button)ViewUtils.findViewById(commentView, R.id.input_field_escape_button);
    }

    public Button GetSendButton()
    {
        return sendCommentButton;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Also fires for programmatic changes such as setText. The mentions list may be null if
        // the library is not yet built.
        plugin.OnMessageChanged(s.toString(),getMentions());
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        /* no-op */
    }

    /**
     * Shows or hides the whole suggestions container, including the empty view.
     */
    @Override
    public void displaySuggestions(boolean display) {
        if (display)
            ViewUtils.showView(commentView, R.id.mentions_list_layout);
        else
            ViewUtils.hideView(commentView, R.id.mentions_list_layout);
    }

    /**
     * Returns null until initMentionsLib has built the Mentions instance; the plugin turns null
     * into an empty mentions object.
     */
    public List<Mentionable> getMentions() {
        if (mentions != null)
            return mentions.getInsertedMentions();
        return null;
    }

    @Override
    public final void onBackPressed() {
        plugin.Close(true);
    }

    @Override
    public void onClick(View v) {
        // Non-blank text is sent, and the plugin closes the dialog after sending. Blank or
        // whitespace-only text cancels instead.
        if (StringUtils.isNotBlank(commentField.getText())) {
            Log.i("APLMention",commentField.getText().toString());
            plugin.SendMessage(commentField.getText().toString(),getMentions());
        } else {
            Log.i("APLMention", "Closed mentions input field");
            plugin.Close(true);
        }
    }

    /**
     * On no results only the empty view is shown. The adapter keeps its earlier items, which are
     * hidden behind the empty view.
     */
    @Override
    public void onQueryReceived(String query) {
        List<User> users = mentionsLoaderUtils.searchUsers(query);
        if (users != null && !users.isEmpty()) {
            // Clear, then set the query, then add, so that new rows bind with the current query.
            usersAdapter.clear();
            usersAdapter.setCurrentQuery(query);
            usersAdapter.addAll(users);
            showMentionsList(true);
        } else {
            showMentionsList(false);
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        /* no-op */
    }

    public void removeMentionableInputFieldView() {
        // Only dismisses the dialog; the plugin drops its references afterwards.
        dismiss();

    }

    /**
     * text must not be null, because its length is used to put the cursor at the end.
     */
    public final void setText(String text) {
        if (commentField != null) {
            commentField.setText(text);
            commentField.setSelection(text.length());
        }
    }
}
