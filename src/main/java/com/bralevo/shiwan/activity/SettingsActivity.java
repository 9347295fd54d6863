/*
 * Settings screen with two rows that open the system pages for usage-access and draw-over-apps
 * permission. The check boxes only mirror the current grant. onResume reads both permissions
 * through PermissionUtil each time, so the boxes update when the user returns from those pages.
 */
package com.bralevo.shiwan.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.util.PermissionUtil;
import com.bralevo.shiwan.util.TitleBar;

public class SettingsActivity extends BaseFragmentActivity implements View.OnClickListener {

    private View packageUsageLayout;
    private CheckBox packageUsageCheckBox;
    private View alertWindowLayout;
    private CheckBox alertWindowCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        TitleBar.setTitleWithBack(activity, R.string.me_app_settings);
    }

    @Override
    public void initViews() {
        // Clicks go to the row layouts, not to the check boxes; the boxes are set only from the
        // permission checks.
        packageUsageLayout = findViewById(R.id.ll_package_usage_enable);
        packageUsageLayout.setOnClickListener(this);
        packageUsageCheckBox = (CheckBox) findViewById(R.id.cb_package_usage_enable);
        alertWindowLayout = findViewById(R.id.ll_alert_window_enable);
        alertWindowLayout.setOnClickListener(this);
        alertWindowCheckBox = (CheckBox) findViewById(R.id.cb_alert_window_enable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including right after the system settings page
        // closes.
        packageUsageCheckBox.setChecked(PermissionUtil.hasUsagePermission(context));
        alertWindowCheckBox.setChecked(PermissionUtil.canDrawOverlays(context));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_package_usage_enable:
                PermissionUtil.openUsageSettings(context);
                break;
            case R.id.ll_alert_window_enable:
                PermissionUtil.openAlertWindowSettings(context);
                break;
        }
    }
}
