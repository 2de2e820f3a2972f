package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Stand-in for ExoPlayer, which no registry serves: makes the player.
 */
public class ExoPlayerFactory {

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }
}
