package com.umeng.socialize.shareboard;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: one entry of the share board.
 * mKeyword tells the app's own buttons apart; mShowWord is the text the board shows.
 */
public class SnsPlatform {
    public String mKeyword;
    public String mShowWord;

    public SnsPlatform(String keyword, String showWord) {
        mKeyword = keyword;
        mShowWord = showWord;
    }
}
