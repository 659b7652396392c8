package com.bravadex.mentions;

/**
 * Told whether suggestions should be shown: true while an "@" query is being typed.
 */
public interface SuggestionsListener {

    void displaySuggestions(boolean display);
}
