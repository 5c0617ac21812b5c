package com.mivorio.dev241078.app883936;

import android.content.Context;

/** The user's player settings. No screen offers a choice, so each one has its default. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
