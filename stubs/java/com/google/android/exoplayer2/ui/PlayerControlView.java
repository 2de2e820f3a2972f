package com.google.android.exoplayer2.ui;

/**
 * Stand-in for ExoPlayer, which no registry serves: only the listener for the controller's
 * visibility, which PlayerView reports to.
 */
public class PlayerControlView {

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
