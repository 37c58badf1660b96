/*
 * Reads the saved player type. It falls back to STREAM when nothing is stored or when the stored
 * name matches no PlayerType.
 */
package com.soldetro.burakkingsarki;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings, kept in the app's default preferences. */
final class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
