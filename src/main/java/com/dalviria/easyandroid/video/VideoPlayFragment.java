/*
 * Plays one video URL with ExoPlayer under a title bar, configured entirely by string arguments.
 * onViewCreated reads the arguments, builds the title bar and creates the player. onInitData
 * prepares the media and ties controller visibility to playback state. The pause, resume, stop and
 * destroy callbacks then pause, restart, reset and release that player. Every player call is
 * guarded by a non-empty videoUrl, since no player exists otherwise.
 */
package com.dalviria.easyandroid.video;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.statusbar.StatusBarUtils;
import com.dalviria.easyandroid.util.res.DimenUtils;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

/**
 * 视频播放Fragment
 */

public class VideoPlayFragment extends EasyFragment {
    /**
     * These are copied from the arguments in onViewCreated; an empty or missing videoUrl leaves
     * player null.
     */
    private String videoUrl;
    private String playWhenPrepared;
    private String showStatusBar;

    private PlayerView playerView;
    private TitleBar mTitleBar;
    private SimpleExoPlayer player;

    public VideoPlayFragment() {
        // Keys such as title, showBackAction, timeBarMode and repeatMode are read back from
        // getArguments() later; the flags are the strings "1" and "0".
        put("title", "");
        put("showTitleBar", "1");
        put("showBackAction", "1");
        put("showStatusBar", "0");
        put("timeBarMode", "1");
        put("repeatMode", "0");
        put("playWhenPrepared", "1");
        put("videoUrl", "");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = R.layout.video_play_fragment;

        // A timeBarMode of "0" picks the no-timebar layout and "2" picks
        // video_play_no_buffer_fragment; anything else keeps the default layout.
        if (getArguments() != null && getArguments().containsKey("timeBarMode") &&
                TextUtils.equals(getArguments().getString("timeBarMode"), "0"))
            layoutId = R.layout.video_play_no_timebar_fragment;

        if (getArguments() != null && getArguments().containsKey("timeBarMode") &&
                TextUtils.equals(getArguments().getString("timeBarMode"), "2"))
            layoutId = R.layout.video_play_no_buffer_fragment;

        return inflater.inflate(layoutId, container, false);
    }

    /**
     * Records whether playback was running at the last pause, so onResume restarts only what
     * onPause stopped.
     */
    private boolean playWhenReady;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player exists only for a non-empty videoUrl, so the same check guards release.
        if (hasInit && !TextUtils.isEmpty(videoUrl))
            playerView.getPlayer().release();
    }

    @Override
    public void onInitData() {
        if (!TextUtils.isEmpty(videoUrl)) {
            // The controller starts visible; the listener hides it once playback is ready and
            // running, and shows it again when it is ready but paused or when playback ends.
            playerView.showController();
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == Player.STATE_READY) {
                        if (playWhenReady) {
                            playerView.hideController();
                        } else {
                            playerView.showController();
                        }
                    }
                    if (playbackState == Player.STATE_ENDED) {
                        playerView.showController();
                    }
                }
            });
            // With playWhenPrepared "1", playback starts as soon as the media is ready; any other
            // value leaves it paused.
            player.setPlayWhenReady(TextUtils.equals(playWhenPrepared, "1"));
            player.prepare(new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(activity, Util.getUserAgent(activity, "Mozilla/5.0 Application")))
                    .createMediaSource(Uri.parse(videoUrl)));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!TextUtils.isEmpty(videoUrl))
            playWhenReady = playerView.getPlayer().getPlayWhenReady();
        if (hasInit && !TextUtils.isEmpty(videoUrl) && playerView.getPlayer().getPlayWhenReady())
            playerView.getPlayer().setPlayWhenReady(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatusBar();
        // Playback restarts only if it was running before the pause and is not already running.
        if (hasInit && !TextUtils.isEmpty(videoUrl) && !playerView.getPlayer().getPlayWhenReady() && playWhenReady)
            playerView.getPlayer().setPlayWhenReady(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        hasInit(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag means a stop followed by a resume will not restart playback, and
        // stop(true) also resets the player.
        playWhenReady = false;
        if (hasInit && !TextUtils.isEmpty(videoUrl)) {
            playerView.getPlayer().stop(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            videoUrl = getArguments().getString("videoUrl");
            showStatusBar = getArguments().getString("showStatusBar");
            playWhenPrepared = getArguments().getString("playWhenPrepared");
        }
        mTitleBar = ViewUtils.findChildView(view, R.id.titlebar);
        playerView = ViewUtils.findChildView(view, R.id.goods_video_play_view);
        // With no title, the bar holds only a close action and has no background. With a title, it
        // gets a colored background and starts hidden, then shows and hides along with the player
        // controller.
        if (TextUtils.isEmpty(getArguments().getString("title"))) {
            if (TextUtils.equals(getArguments().getString("showBackAction"), "1")) {
                View backItemView = mTitleBar.addLeftItem(new TitleBar.BaseTitleItem(R.drawable.ic_action_delete) {
                    @Override
                    public void onAction(View view) {
                        activity.onBackPressed();
                    }
                });
                int padding = DimenUtils.dpToPx(activity, 3);
                ((View) backItemView.getParent()).setPadding(padding, padding, padding, padding);
            }
            mTitleBar.setTitle("");
            mTitleBar.setBackground(null);
        } else {
            if (TextUtils.equals(getArguments().getString("showBackAction"), "1"))
                mTitleBar.addLeftItem(new TitleBar.BackTitleItem(activity));
            mTitleBar.setTitle(getArguments().getString("title"));
            mTitleBar.setBackgroundColor(ContextCompat.getColor(activity, R.color.videoPlayControllerBackgroundColor));
            mTitleBar.setVisibility(View.GONE);
            playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
                @Override
                public void onVisibilityChange(int visibility) {
                    mTitleBar.setVisible(playerView.isControllerVisible());
                }
            });
        }
        if (!TextUtils.isEmpty(videoUrl)) {
            player = ExoPlayerFactory.newSimpleInstance(activity);
            // repeatMode is parsed as an ExoPlayer repeat mode; for example, "1" repeats one item,
            // and a non-numeric value throws NumberFormatException.
            player.setRepeatMode(Integer.parseInt(getArguments().getString("repeatMode", "0")));
            playerView.setPlayer(player);
            playerView.setShowMultiWindowTimeBar(true);
        }
    }

    public void updateStatusBar() {
        // With showStatusBar "0" on KitKat and later, the title bar is extended under the status
        // bar: its top padding equals the status bar height and its height grows by the same
        // amount. For example, a 144 px bar with a 72 px status bar becomes 216 px tall. This runs
        // on every resume.
        if (TextUtils.equals(showStatusBar, "0")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mTitleBar.setPadding(0, StatusBarUtils.getStatusBarHeight(activity), 0, 0);
                ((ViewGroup.MarginLayoutParams) mTitleBar.getLayoutParams()).height = getResources().getDimensionPixelSize(R.dimen.titlebar_height) + StatusBarUtils.getStatusBarHeight(activity);
            }
            StatusBarUtils.setStatusBarColor(activity, 0, null);
        }
    }

}
