/*
 * Shows a static notice screen: onCreate sets its layout and a back-enabled title bar with a fixed
 * title, while initViews and the click handler do nothing.
 */
package com.bralevo.shiwan.activity;

import android.os.Bundle;
import android.view.View;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.util.TitleBar;

public class ExplainMasterAct extends BaseFragmentActivity implements View.OnClickListener {
    @Override
    public void initViews() {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_explain_masger);
        TitleBar.setTitleWithBack(activity, "须知");
    }
}
