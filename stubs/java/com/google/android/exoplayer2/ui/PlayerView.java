package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * Stand-in for ExoPlayer, which no registry serves: the player's view. It draws nothing; it holds
 * the player and whether its controller is shown, and reports each change of that to the
 * visibility listener. There is no time bar to set up.
 */
public class PlayerView extends FrameLayout {
    private Player player;
    private boolean controllerVisible;
    private PlayerControlView.VisibilityListener visibilityListener;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setShowMultiWindowTimeBar(boolean showMultiWindowTimeBar) {
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        visibilityListener = listener;
    }

    public void showController() {
        setControllerVisible(true);
    }

    public void hideController() {
        setControllerVisible(false);
    }

    public boolean isControllerVisible() {
        return controllerVisible;
    }

    private void setControllerVisible(boolean visible) {
        if (controllerVisible != visible) {
            controllerVisible = visible;
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
}
