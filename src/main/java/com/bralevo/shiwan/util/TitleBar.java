/*
 * Fills in the title bar included in an activity's layout by setting the title text and making the
 * back image and back text finish the activity. Each view is looked up by id and skipped if the
 * layout lacks it, so a layout with only part of the bar still works.
 */
package com.bralevo.shiwan.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevo.shiwan.R;

/**
 * 标题栏（layout_title_bar）：标题文字 + 返回
 */
public class TitleBar {

    /**
     * 标题取自字符串资源；资源 id 为 0 时标题留空
     */
    public static void setTitleWithBack(Activity activity, int titleRes) {
        // The 0 check comes first because getString(0) would throw Resources.NotFoundException.
        setTitleWithBack(activity, titleRes == 0 ? "" : activity.getString(titleRes));
    }

    /**
     * 设置标题，点击返回图标或返回文字关闭页面
     */
    public static void setTitleWithBack(final Activity activity, String title) {
        TextView titleText = (TextView) activity.findViewById(R.id.tv_activity_title);
        if (titleText != null) {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        }
        // Both back controls share one listener, which closes the activity passed in.
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        };
        ImageView backImage = (ImageView) activity.findViewById(R.id.iv_back);
        if (backImage != null) {
            backImage.setVisibility(View.VISIBLE);
            // Only the image is forced visible. The back text keeps the visibility its layout
            // gives it and only gains the click handler.
            backImage.setOnClickListener(backListener);
        }
        TextView backText = (TextView) activity.findViewById(R.id.tv_back);
        if (backText != null) {
            backText.setOnClickListener(backListener);
        }
    }
}
