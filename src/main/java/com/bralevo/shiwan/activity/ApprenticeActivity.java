/*
 * Lets the signed-in user bind to a master by entering an invite code, shows the bound master once
 * there is one, and offers an invite link for sharing. onCreate loads the user from the
 * application object and builds the share texts from it, which also picks the empty or the master
 * layout. The confirm button sends the code through ApiRequests.bindApprentice; on success a
 * result code is set and a dialog closes the screen. The invite button opens a share dialog that
 * calls back into onShareChosen with a channel number, and every channel reuses the share fields
 * filled earlier.
 */
package com.bralevo.shiwan.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.dialog.ApprenticeShareDialog;
import com.bralevo.shiwan.dialog.ApprenticeSuccessDialog;
import com.bralevo.shiwan.model.UserInfo2;
import com.bralevo.shiwan.util.AppUtil;
import com.bralevo.shiwan.util.MessageUtil;
import com.bralevo.shiwan.util.Prefs;
import com.bralevo.shiwan.util.ShareHelper;
import com.bralevo.shiwan.util.TitleBar;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Serves as the click listener for its own views and as the share dialog's listener, so both route
 * back into this instance.
 */
public class ApprenticeActivity extends BaseFragmentActivity implements View.OnClickListener, ApprenticeShareDialog.ShareListener {

    private EditText inviteCodeInput;
    private TextView confirmButton;
    private TextView promptText;

    private TextView inviteButton;

    private LinearLayout emptyLayout;
    private RelativeLayout masterLayout;
    private CircleImageView masterAvatar;
    private TextView masterNameText;

    private String inviteCode;
    private UserInfo2 currentUser;

    private ImageView explainIcon;

    /**
     * Filled by fillShareContent during onCreate and read by the share channels in onShareChosen;
     * they are null until that has run.
     */
    private String shareTitle;
    private String shareContent;
    private String shareImageUrl;
    private String shareUrl;

    /**
     * All share fields come from currentUser, so it must be set before this runs. The link's
     * user_id parameter carries currentUser.userId.
     */
    private void fillShareContent() {
        shareTitle = "我正在示例应用上赚零花钱，你也来试试吧";
        shareContent = "无需繁琐的操作，只要每天在手机上轻点几下，轻松赚取零花钱\n";
        shareImageUrl = "http://img.app.example/icon.png";
        shareUrl = "http://api.app.example/site/share?user_id=" + currentUser.userId;

        refreshMasterView();
    }

    /**
     * An empty master code selects the empty layout and the "我要拜师" title. Otherwise masterName
     * and masterAvatarUrl fill in the master's name and avatar. The view fields must already be
     * found.
     */
    private void refreshMasterView() {
        if (TextUtils.isEmpty(currentUser.masterCode)) {
            emptyLayout.setVisibility(View.VISIBLE);
            masterLayout.setVisibility(View.GONE);
            TitleBar.setTitleWithBack(activity, "我要拜师");
        } else {
            TitleBar.setTitleWithBack(activity, R.string.apprentice);
            emptyLayout.setVisibility(View.GONE);
            masterLayout.setVisibility(View.VISIBLE);
            masterNameText.setText(currentUser.masterName);

            Glide.with(context).load(currentUser.masterAvatarUrl).into(masterAvatar);
        }
    }

    @Override
    public void initViews() {
        confirmButton = (TextView) findViewById(R.id.button_view);
        confirmButton.setOnClickListener(this);
        inviteCodeInput = (EditText) findViewById(R.id.edittext);

        promptText = (TextView) findViewById(R.id.apprentice_prompt);

        inviteButton = (TextView) findViewById(R.id.apprentice_button);
        inviteButton.setOnClickListener(this);

        // Html.fromHtml turns the font and big tags into spans, so part of the prompt shows larger
        // and in another color.
        promptText.setText(Html.fromHtml("填入邀请码，领<font color='#FB5426'><big>1元</big></font>拜师红包"));

        emptyLayout = (LinearLayout) findViewById(R.id.master_worker_empty);
        masterLayout = (RelativeLayout) findViewById(R.id.master_worker);
        masterAvatar = (CircleImageView) findViewById(R.id.master_worker_icon);
        masterNameText = (TextView) findViewById(R.id.master_worker_name);

        explainIcon = (ImageView) findViewById(R.id.iv_explain);
        explainIcon.setOnClickListener(this);
        explainIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShareChosen(int shareChannel) {
        // The share dialog supplies the channel number; a number outside 1 to 6 matches no case
        // and does nothing.
        switch (shareChannel) {
            case 1:
                // Channels 1 and 2 first check that the app with this package is installed, and
                // show a toast and stop if it is not; both then call the same share method and
                // differ only in its last flag.
                if (!AppUtil.isInstalled(context, "com.tencent.mm")) {
                    MessageUtil.showToastResource(context, R.string.wx_not_install);
                    return;
                } else {
                    new ShareHelper(activity).shareWebToWeChat(shareTitle, shareContent, shareImageUrl, shareUrl, false);
                }
                break;
            case 2:
                if (!AppUtil.isInstalled(context, "com.tencent.mm")) {
                    MessageUtil.showToastResource(context, R.string.wx_not_install);
                    return;
                } else {
                    new ShareHelper(activity).shareWebToWeChat(shareTitle, shareContent, shareImageUrl, shareUrl, true);
                }
                break;
            case 3:
                new ShareHelper(activity).shareWebToQZone(shareTitle, shareContent, shareImageUrl, shareUrl);
                break;
            case 4:
                new ShareHelper(activity).shareWebToQQ(shareTitle, shareContent, shareImageUrl, shareUrl);
                break;
            case 5:
                // Title, content and link are joined by newlines and shareImageUrl is left out;
                // because shareContent already ends in a newline, the copied text has an empty
                // line before the link.
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(shareTitle + "\n" + shareContent + "\n" + shareUrl);
                MessageUtil.showToast(context, context.getResources().getString(R.string.copy_to_clipboard));

                break;
            case 6:
                ShareHelper.shareBySystem(context, shareTitle, shareContent, shareImageUrl, shareUrl);

                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_view:

                // The text is sent as typed, with no trimming, so a code of only spaces passes the
                // empty check below.
                inviteCode = inviteCodeInput.getText().toString();

                if (TextUtils.isEmpty(inviteCode)) {
                    MessageUtil.showToast(context, "邀请码不能为空");
                    return;
                }

                // Disabling the button stops a second submit while a request is running; only the
                // failure path turns it back on, since success ends the screen.
                confirmButton.setEnabled(false);
                ApiRequests.bindApprentice(context, inviteCode, new ApiRequests.ApprenticeCallback() {
                    @Override
                    public void onSuccess() {
                        // The stored "me_score" counter is read, raised by one and written back
                        // before any UI work.
                        Prefs.putLong(context, "me_score", Prefs.getLong(context, "me_score") + 1);

                        // The UI steps are posted with runOnUiThread so they run on the main
                        // thread whichever thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The result is set before the dialog opens, so it is already in
                                // place when finish runs from onConfirm.
                                setResult(HomeActivity.RESULT_MASTER_BOUND);
                                new ApprenticeSuccessDialog(context, new ApprenticeSuccessDialog.SuccessListener() {
                                    @Override
                                    public void onConfirm() {
                                        refreshMasterView();
                                        finish();
                                    }
                                }).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String msg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                confirmButton.setEnabled(true);
                                MessageUtil.showToast(context, msg);
                            }
                        });
                    }
                });
                break;
            case R.id.apprentice_button:

                // Passing this as the listener sends the chosen channel back to onShareChosen.
                new ApprenticeShareDialog(context, this).show();

                break;
            case R.id.iv_explain:

                startActivity(new Intent(activity, ExplainMasterAct.class));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apprentice);
        TitleBar.setTitleWithBack(activity, R.string.apprentice);
        // currentUser must be set here, before fillShareContent reads its userId and master
        // fields.
        currentUser = KoalaApplication.getInstance().getUserInfo();

        fillShareContent();
    }
}
