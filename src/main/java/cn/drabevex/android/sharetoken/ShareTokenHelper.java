/*
 * Reads the clipboard and either resolves a share token found in it or offers the text as a goods
 * search. A token is fetched from the server and, if usable, shown in a dialog that can open its
 * target. Codes that cannot be used are cached so the same code is not looked up again while the
 * cache entry lasts. When there is no token, short plain text is offered as a search query if a
 * preference switch allows it. Both dialogs clear the clipboard first, so the next resume does not
 * prompt again for the same text.
 */
package cn.drabevex.android.sharetoken;

import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.ui.goods.SearchHistory;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.dialog.EasyTypeDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.util.regex.RegexUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareTokenHelper {
    public static void checkClipboard(EasyActivity activity) {
        CharSequence sequenceText = ClipboardUtils.getText(activity);
        if (!TextUtils.isEmpty(sequenceText)) {
            // The pattern comes from the "share_token_regex" preference, falling back to letters
            // and digits wrapped in "&" or "∞".
            Pattern pattern = Pattern.compile(PreferenceUtils.getString(activity, "share_token_regex", "(&|∞)[0-9a-z-A-Z]+(&|∞)"));
            Matcher matcher = pattern.matcher(sequenceText);
            // Only the first match is used. Its first and last characters must be the same, so
            // "&ab12&" passes and "&ab12∞" does not. It must also have no cache entry within the
            // 24 * 60 * 60 limit given to StorageUtils. A failed check falls through to the search
            // prompt below.
            if (matcher.find() && TextUtils.equals(matcher.group().substring(0, 1), matcher.group().substring(matcher.group().length() - 1)) && TextUtils.isEmpty(StorageUtils.getCache(activity, "" + matcher.group(), 24 * 60 * 60))) {
                String code = matcher.group();
                ShareTokenApi.getShareToken(activity, code).observeToEasyObject(ShareToken.class).subscribe(new Consumer<ApiObjectResult<ShareToken>>() {
                    @Override
                    public void accept(@NonNull ApiObjectResult<ShareToken> shareToken) throws Exception {
                        if (shareToken.code == 0 && shareToken.data != null) {
                            // A "class" token whose action names an activity that is not available
                            // in this package is cached and silently dropped, with no dialog.
                            if (TextUtils.equals(shareToken.data.getType(), "class")
                                && !IntentUtils.isClassAvailable(activity, activity.getPackageName(), shareToken.data.getAction())) {
                                StorageUtils.putCache(activity, code, code);
                                return;
                            }
                            // The clipboard is cleared only when the dialog is going to be shown.
                            ClipboardUtils.copyToClipboard(activity, "");
                            // Only the first image is shown; a null or empty list gives an empty
                            // string.
                            String img = shareToken.data.getImg() != null && shareToken.data.getImg().size() > 0 ? shareToken.data.getImg().get(0) : "";
                            EasyTypeDialogFragment.newInstance()
                                .title(R.string.share_token_dialog_title)
                                .content(shareToken.data.getTitle())
                                .img(img)
                                .type(shareToken.data.getType())
                                .action(shareToken.data.getAction())
                                .args(shareToken.data.getArgs())
                                .positiveButton(R.string.dialog_look, null)
                                .negativeButton(R.string.dialog_cancel, null)
                                .show(activity);
                        } else {
                            // Failed or empty lookups are cached as well, so the same code does
                            // not trigger a new request.
                            StorageUtils.putCache(activity, code, code);
                        }
                    }
                });
            } else {
                // The switch is on only when the preference, or the string resource when no
                // preference is set, equals "1".
                String enable = PreferenceUtils.getString(activity, "goods_search_clipboard_dialog_enable", activity.getString(R.string.goods_search_clipboard_dialog_enable));
                if (TextUtils.equals(enable, "1")) {
                    String content = sequenceText.toString();
                    // Only text of 50 characters or fewer that is not a URL, a number, an email or
                    // a mobile number is offered as a search.
                    if (content.length() <= 50 && !RegexUtils.isUrl(content) && !RegexUtils.isNumber(content) && !RegexUtils.isEmail(content) && !RegexUtils.isMobile(content)) {
                        ClipboardUtils.copyToClipboard(activity, "");
                        EasyTypeDialogFragment.newInstance()
                            .title(R.string.goods_search_clipboard_dialog_title)
                            .content(content)
                            .positiveButton(R.string.goods_search_clipboard_dialog_ok, new EasyTypeDialogFragment.ButtonClickListener() {
                                @Override
                                public void onButtonClick(EasyTypeDialogFragment dialogFragment, int which) {
                                    // Uses the captured sequenceText, which still holds the text
                                    // after the clipboard was cleared. It records the text in the
                                    // search history and then opens the goods list with it as the
                                    // searchInfo argument.
                                    SearchHistory.addSearchHistory(activity, "" + sequenceText);
                                    EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.dailycoupon.ui.goods.GoodsListActivity", "" + "searchInfo=" + sequenceText);
                                }
                            })
                            .negativeButton(R.string.dialog_cancel, null)
                            .show(activity);
                    }
                }
            }
        }
    }
}
