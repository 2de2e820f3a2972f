package com.umeng.socialize.shareboard;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: how the share board looks. Only the
 * cancel button is settable; it is shown unless turned off.
 */
public class ShareBoardConfig {
    public boolean cancelButtonVisibility = true;

    public ShareBoardConfig setCancelButtonVisibility(boolean visibility) {
        cancelButtonVisibility = visibility;
        return this;
    }
}
