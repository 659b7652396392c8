package com.bravadex.mentions;

/**
 * Receives the letters typed after "@" before the caret, without the "@".
 */
public interface QueryListener {

    void onQueryReceived(String query);
}
