/*
 * Copies text, intents and URIs to the system clipboard and reads the first item back as text.
 * Each copy replaces the whole current clip.
 */
package com.dalviria.easyandroid.helper.system;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 剪贴板操作
 */
public class ClipboardUtils {

    private static ClipboardManager getClipboard(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * 复制文字，传入""即清空剪贴板内容
     */
    public static void copyToClipboard(Context context, String text) {
        // The label "text" only describes the clip; the text itself is the content.
        getClipboard(context).setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void copyIntent(Context context, Intent intent) {
        getClipboard(context).setPrimaryClip(ClipData.newIntent("intent", intent));
    }

    public static void copyUri(Context context, Uri uri) {
        // The content resolver lets ClipData look up the MIME types of the URI.
        getClipboard(context).setPrimaryClip(ClipData.newUri(context.getContentResolver(), "uri", uri));
    }

    /**
     * 剪贴板第一条内容的文字，没有内容时返回null
     */
    public static CharSequence getText(Context context) {
        ClipData clip = getClipboard(context).getPrimaryClip();
        // Nothing on the clipboard, or a clip without items, gives null.
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also turns a URI or intent item into text, so copies of every kind read
        // back.
        return clip.getItemAt(0).coerceToText(context);
    }
}
