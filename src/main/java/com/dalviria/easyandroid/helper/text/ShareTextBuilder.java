/*
 * A SpannableStringBuilder that appends pieces with their own spans and returns itself for
 * chaining. The span range of each piece is fixed when it is added.
 */
package com.dalviria.easyandroid.helper.text;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * 分段拼接的带样式文本，每段可附带若干span
 */
public class ShareTextBuilder extends SpannableStringBuilder {

    public ShareTextBuilder() {
        super();
    }

    /**
     * Each span covers the whole initial text.
     */
    public ShareTextBuilder(CharSequence text, Object... spans) {
        super(text);
        for (Object span : spans) {
            setSpan(span, 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public ShareTextBuilder append(CharSequence text) {
        super.append(text);
        return this;
    }

    public ShareTextBuilder appendWithSpans(CharSequence text, Object... spans) {
        // Start is read before the append, so the spans cover only the new piece; e.g. "ab" then
        // "cd" puts them on 2 to 4.
        int start = length();
        super.append(text);
        for (Object span : spans) {
            // Exclusive on both ends, so text appended later is not drawn into these spans;
            // passing a span object already set moves it here.
            setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
}
