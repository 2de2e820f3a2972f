/*
 * Keeps search keyword history as one semicolon-delimited string under a single preference key,
 * newest first. Adding a keyword moves an existing match to the front and caps the history at 100
 * entries. Removing deletes the matching entry. Reading splits the string back into a list.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.content.Context;
import android.text.TextUtils;

import com.dalviria.easyandroid.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchHistory {
    // 搜索历史管理
    public static void addSearchHistory(Context context, String keyword) {
        String searchHistoryStr = PreferenceUtils.getString(context, "sp_search_history", "");
        // The leading ";" lets the first entry match too. Example: stored "b;a;" plus "a" gives
        // ";b;a;", which becomes ";b;" and then "b;", and the result is finally saved as "a;b;".
        if ((";" + searchHistoryStr).contains(";" + keyword + ";")) {
            searchHistoryStr = (";" + searchHistoryStr).replace(";" + keyword + ";", ";").substring(1);
        }
        String[] searchHistoryArray = searchHistoryStr.split(";");
        // Keeping 99 older entries plus the new keyword caps the history at 100.
        if (searchHistoryArray != null && searchHistoryArray.length > 99) {
            searchHistoryArray = Arrays.copyOfRange(searchHistoryArray, 0, 99);
        }
        StringBuilder builder = new StringBuilder();
        builder.append(keyword).append(";");
        for (String olderKeyword : searchHistoryArray) {
            builder.append(olderKeyword).append(";");
        }
        PreferenceUtils.putString(context, "sp_search_history", builder.toString());
    }

    public static void removeSearchHistory(Context context, String keyword) {
        String searchHistoryStr = PreferenceUtils.getString(context, "sp_search_history", "");
        if ((";" + searchHistoryStr).contains(";" + keyword + ";")) {
            searchHistoryStr = (";" + searchHistoryStr).replace(";" + keyword + ";", ";").substring(1);
        }
        PreferenceUtils.putString(context, "sp_search_history", searchHistoryStr);
    }

    public static List<String> getSearchHistory(Context context) {
        List<String> searchHistoryList = new ArrayList<>();
        String searchHistoryStr = PreferenceUtils.getString(context, "sp_search_history", "");
        if (!TextUtils.isEmpty(searchHistoryStr)) {
            // split drops trailing empty strings, so the closing ";" adds no blank entry. A
            // non-empty result is a fixed-size list that cannot be added to or removed from.
            searchHistoryList = Arrays.asList(searchHistoryStr.split(";"));
        }
        return searchHistoryList;
    }

    public static void clearSearchHistory(Context context) {
        PreferenceUtils.putString(context, "sp_search_history", "");
    }

}
