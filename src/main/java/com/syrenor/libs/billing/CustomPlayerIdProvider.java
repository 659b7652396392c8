package com.syrenor.libs.billing;

/**
 * Gives the game's own player id, sent with each receipt check as "player_id".
 */
public interface CustomPlayerIdProvider {
    /**
     * Answers null, so no player id is sent.
     */
    CustomPlayerIdProvider EMPTY = new CustomPlayerIdProvider() {
        @Override
        public String onCustomPlayerIdRequested() {
            return null;
        }
    };

    String onCustomPlayerIdRequested();
}
