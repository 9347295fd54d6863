/*
 * Shows the withdrawal instructions screen: a fixed layout under a title bar with a back button,
 * where initViews has nothing to bind.
 */
package com.bralevo.shiwan.activity;

import android.os.Bundle;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.util.TitleBar;

public class WithdrawalsInstructionActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdrawals_instruction);
		TitleBar.setTitleWithBack(activity, R.string.withdrawals_instruction);
	}

	@Override
	public void initViews() {
	}

}
