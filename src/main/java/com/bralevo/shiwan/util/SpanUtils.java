/*
 * Builds a SpannableString over the text and gives every non-overlapping occurrence of each
 * keyword one foreground colour.
 */
package com.bralevo.shiwan.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

/**
 * 文字着色工具
 */
public class SpanUtils {

    /**
     * 把 text 中每个关键字的每一处出现都标成 color 颜色
     */
    public static SpannableString colorSpan(int color, String text, String... keywords) {
        SpannableString span = new SpannableString(text);
        if (keywords == null) {
            return span;
        }
        for (String keyword : keywords) {
            // Empty keywords must be skipped because indexOf("", end) always returns end, so the
            // while loop below would never finish.
            if (TextUtils.isEmpty(keyword)) {
                continue;
            }
            int start = text.indexOf(keyword);
            while (start >= 0) {
                int end = start + keyword.length();
                span.setSpan(new ForegroundColorSpan(color), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes at the end of the last match, so matches never overlap. For
                // "aaa" with the keyword "aa", only characters 0 to 2 are coloured.
                start = text.indexOf(keyword, end);
            }
        }
        return span;
    }
}
