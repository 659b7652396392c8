package com.bravadex.mentions;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Watches an EditText for "@query" before the caret, inserts mentions in place of the query and
 * keeps the inserted mentions in step with later edits.
 */
public class Mentions implements TextWatcher {

    private final EditText editText;
    private final List<Mentionable> insertedMentions = new ArrayList<>();
    private QueryListener queryListener;
    private SuggestionsListener suggestionsListener;
    // The mention being written into the text by insertMention; added once the edit lands.
    private Mentionable pendingMention;

    public static class Builder {
        private final Mentions mentions;

        public Builder(Context context, EditText editText) {
            mentions = new Mentions(editText);
        }

        public Builder suggestionsListener(SuggestionsListener suggestionsListener) {
            mentions.suggestionsListener = suggestionsListener;
            return this;
        }

        public Builder queryListener(QueryListener queryListener) {
            mentions.queryListener = queryListener;
            return this;
        }

        public Mentions build() {
            mentions.editText.addTextChangedListener(mentions);
            return mentions;
        }
    }

    private Mentions(EditText editText) {
        this.editText = editText;
    }

    /**
     * Replaces the "@query" before the caret (or inserts at the caret when there is none) with the
     * mention name.
     */
    public void insertMention(Mentionable mention) {
        int caret = editText.getSelectionEnd();
        String query = currentQuery();
        int start = query == null ? caret : caret - query.length() - 1;

        mention.setMentionOffset(start);
        pendingMention = mention;
        editText.getText().replace(start, caret, mention.getMentionName());
        pendingMention = null;
    }

    public List<Mentionable> getInsertedMentions() {
        return new ArrayList<>(insertedMentions);
    }

    /**
     * The letters between the last "@" before the caret and the caret, or null when there is no
     * "@" or a space follows it.
     */
    private String currentQuery() {
        int caret = editText.getSelectionEnd();
        if (caret < 0) {
            return null;
        }
        String beforeCaret = editText.getText().toString().substring(0, caret);
        int at = StringUtils.lastIndexOf(beforeCaret, "@");
        if (at < 0) {
            return null;
        }
        String query = beforeCaret.substring(at + 1);
        return StringUtils.contains(query, " ") ? null : query;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        /* no-op */
    }

    /**
     * Mentions after the edit move with it, mentions the edit touches are dropped. Done here rather
     * than in afterTextChanged so that every watcher's afterTextChanged sees the updated list.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Iterator<Mentionable> iterator = insertedMentions.iterator();
        while (iterator.hasNext()) {
            Mentionable mention = iterator.next();
            int offset = mention.getMentionOffset();
            if (start + before <= offset) {
                mention.setMentionOffset(offset + count - before);
            } else if (start < offset + mention.getMentionName().length()) {
                iterator.remove();
            }
        }
        // A length filter may cut the name short, and then it is no mention.
        if (pendingMention != null && count == pendingMention.getMentionName().length()) {
            insertedMentions.add(pendingMention);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        String query = currentQuery();
        if (query != null) {
            queryListener.onQueryReceived(query);
        }
        suggestionsListener.displaySuggestions(query != null);
    }
}
