package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer, which no registry serves: a player that decodes and shows nothing. It
 * keeps play-when-ready, the playback state (idle, ready once prepared, idle again when stopped)
 * and the repeat mode, and reports each change of the first two to its listeners.
 */
public class SimpleExoPlayer implements Player {
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int repeatMode;

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(ExtractorMediaSource mediaSource) {
        playbackState = STATE_READY;
        reportState();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            reportState();
        }
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    @Override
    public void stop(boolean reset) {
        playbackState = STATE_IDLE;
        reportState();
    }

    @Override
    public void release() {
        listeners.clear();
    }

    private void reportState() {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
