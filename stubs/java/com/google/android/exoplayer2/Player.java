package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer, which no registry serves: the player as PlayerView hands it out, with its
 * playback states and the listener for their changes.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    void stop(boolean reset);

    void release();

    interface EventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }
}
