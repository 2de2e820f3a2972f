package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/**
 * Stand-in for ExoPlayer, which no registry serves: the media a player is prepared with. The
 * stand-in player reads nothing, so the source keeps nothing.
 */
public class ExtractorMediaSource {

    public static class Factory {

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource();
        }
    }
}
