package com.soltazo.weapon;

import android.content.Context;

// The players' settings: tracks are streamed, the one player type there is.
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        // Always STREAM; the context is not read.
        return PlayerType.STREAM;
    }
}
