package com.bralevo.shiwan.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.dialog.HongbaoDialog;
import com.bralevo.shiwan.fragment.ApprenticeFragment;
import com.bralevo.shiwan.fragment.WithdrawalsFragment;
import com.bralevo.shiwan.model.MenuAction;
import com.bralevo.shiwan.model.UserInfo2;
import com.bralevo.shiwan.util.AntiCheatUtil;
import com.bralevo.shiwan.util.DeviceUtils;
import com.bralevo.shiwan.util.MessageUtil;
import com.bralevo.shiwan.util.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the score, the entries to every screen, and the withdrawals and apprentice tabs.
 */
public class HomeActivity extends BaseFragmentActivity implements View.OnClickListener {

    public static final int RESULT_LOGOUT = 4001;
    public static final int RESULT_MASTER_BOUND = 4002;
    public static final int RESULT_CLICK_TASK = 1004;

    private static final String TAG_WITHDRAWALS = "withdrawals";
    private static final String TAG_APPRENTICE = "apprentice";

    private TextView scoreText;
    private TextView withdrawalsTab;
    private TextView apprenticeTab;
    private List<MenuAction> entries = new ArrayList<MenuAction>();
    private WithdrawalsFragment withdrawalsFragment;
    private ApprenticeFragment apprenticeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadIdentity();
        setContentView(R.layout.activity_home);
        HongbaoDialog.showIfNeeded(this);
        AntiCheatUtil.checkXposedUser(context);
    }

    /**
     * The saved user id, or else the device id, which is saved for the next start.
     */
    private void loadIdentity() {
        String userId = UserInfo2.loadUserId(context);
        if (TextUtils.isEmpty(userId)) {
            userId = DeviceUtils.getAndroidId(context);
            UserInfo2.saveUserId(context, userId);
        }
        UserInfo2 userInfo = KoalaApplication.getInstance().getUserInfo();
        userInfo.userId = userId;
        userInfo.loggedIn = true;
    }

    /**
     * The callback runs on the request's worker thread, so the tab is refreshed on the UI thread.
     */
    private void loadMoneyInfo() {
        ApiRequests.updateMoneyInfo(context, new ApiRequests.MoneyInfoCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        withdrawalsFragment.refreshUserInfo();
                    }
                });
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    public void initViews() {
        scoreText = (TextView) findViewById(R.id.tv_score);

        addEntry(R.string.task_download_title, DownloadTasksActivity.class);
        addEntry(R.string.activity_title_tasks, CpdTasksActivity.class);
        addEntry(R.string.singe, SignActivity.class);
        addEntry(R.string.activity_task_recode, TaskRecordActivity.class);
        addEntry(R.string.activity_title_rank, RankListActivity.class);
        addEntry(R.string.activity_personal_title, PersonalInformationActivity.class);
        addEntry(R.string.me_app_settings, SettingsActivity.class);
        addEntry(R.string.me_common_problem, FAQActivity.class);
        addEntry(R.string.me_money_raiders, MoneyTutorialActivity.class);
        addEntry(R.string.home_entry_apprentice, ApprenticeActivity.class);
        addEntry(R.string.home_entry_click_task, ClickTaskActivity.class).putExtra("title", R.string.home_entry_click_task)
                .putExtra("keyword", getString(R.string.click_task_keyword)).putExtra("url", getString(R.string.click_task_url));
        List<String> titles = new ArrayList<String>();
        for (MenuAction entry : entries) {
            titles.add(entry.title);
        }
        ListView entryList = (ListView) findViewById(R.id.lv_home_entries);
        entryList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles));
        entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuAction entry = entries.get(position);
                startActivityForResult(entry.intent, entry.id);
            }
        });

        withdrawalsTab = (TextView) findViewById(R.id.tv_tab_withdrawals);
        withdrawalsTab.setOnClickListener(this);
        apprenticeTab = (TextView) findViewById(R.id.tv_tab_apprentice);
        apprenticeTab.setOnClickListener(this);

        FragmentManager fm = getSupportFragmentManager();
        withdrawalsFragment = (WithdrawalsFragment) fm.findFragmentByTag(TAG_WITHDRAWALS);
        apprenticeFragment = (ApprenticeFragment) fm.findFragmentByTag(TAG_APPRENTICE);
        if (withdrawalsFragment == null) {
            withdrawalsFragment = new WithdrawalsFragment();
        }
        showTab(withdrawalsFragment, TAG_WITHDRAWALS);
    }

    /**
     * The entry's id is the request code it is started with. Returns its intent, for extras.
     */
    private Intent addEntry(int titleRes, Class<?> screen) {
        MenuAction entry = new MenuAction();
        entry.id = entries.size() + 1;
        entry.title = getString(titleRes);
        entry.intent = new Intent(context, screen);
        entries.add(entry);
        return entry.intent;
    }

    /**
     * Shows the given tab's fragment and hides the other one. A fragment is added the first time
     * its tab is shown, so the apprentice tab reads the user info loaded by then.
     */
    private void showTab(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment other = fragment == withdrawalsFragment ? apprenticeFragment : withdrawalsFragment;
        if (other != null && other.isAdded()) {
            transaction.hide(other);
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.fl_home_content, fragment, tag);
        }
        transaction.commit();

        boolean withdrawals = fragment == withdrawalsFragment;
        withdrawalsTab.setTextColor(Color.parseColor(withdrawals ? "#FB5426" : "#222727"));
        apprenticeTab.setTextColor(Color.parseColor(withdrawals ? "#222727" : "#FB5426"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tab_withdrawals:
                showTab(withdrawalsFragment, TAG_WITHDRAWALS);
                break;
            case R.id.tv_tab_apprentice:
                if (apprenticeFragment == null) {
                    apprenticeFragment = new ApprenticeFragment();
                }
                showTab(apprenticeFragment, TAG_APPRENTICE);
                break;
        }
    }

    /**
     * Shows the score stored under "me_score" and loads the money info again. HongbaoDialog calls
     * it after a bind.
     */
    public void refreshScore() {
        scoreText.setText(getString(R.string.home_score, Prefs.getLong(context, "me_score")));
        loadMoneyInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshScore();
        KoalaApplication.getInstance().getTaskController().showCompletionDialog(this);
    }

    /**
     * 4001: the profile logged out, so the home screen ends. 4002: a master was bound, so the
     * score and the money info are loaded again. 1004: the click task's reward, or the server's
     * refusal.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_LOGOUT) {
            finish();
        } else if (resultCode == RESULT_MASTER_BOUND) {
            refreshScore();
        } else if (resultCode == RESULT_CLICK_TASK) {
            if (data.getBooleanExtra("isComplete", false)) {
                MessageUtil.showToast(context, getString(R.string.task_score, data.getStringExtra("price")));
                loadMoneyInfo();
            } else {
                MessageUtil.showToast(context, data.getStringExtra("info"));
            }
        }
    }
}
