/*
 * Shows and edits the signed-in user's profile: avatar, nickname, gender and phone, read from the
 * UserInfo2 held by KoalaApplication. initViews fills the views once. onClick opens a dialog per
 * row, and the dialog callbacks update the shown text. A new avatar comes back through
 * onActivityResult after HeadDialog starts the camera or gallery. Logout clears the stored user
 * and returns RESULT_LOGOUT to the caller.
 */
package com.bralevo.shiwan.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.dialog.BindPhoneNumDialog;
import com.bralevo.shiwan.dialog.GenderDialog;
import com.bralevo.shiwan.dialog.HeadDialog;
import com.bralevo.shiwan.dialog.LogoutDialog;
import com.bralevo.shiwan.dialog.NicknameDialog;
import com.bralevo.shiwan.model.UserInfo2;
import com.bralevo.shiwan.util.PhotoUtil;
import com.bralevo.shiwan.util.TitleBar;

import de.hdodenhof.circleimageview.CircleImageView;

public class PersonalInformationActivity extends BaseFragmentActivity implements View.OnClickListener {

    private CircleImageView avatarView;
    private TextView nameView;
    private TextView genderView;
    private TextView phoneView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        TitleBar.setTitleWithBack(activity, R.string.activity_personal_title);
    }

    /**
     * On confirm only nameView changes; nothing in this method stores the nickname, and cancel
     * does nothing.
     */
    private void showNameDialog() {
        NicknameDialog nicknameDialog = new NicknameDialog(activity,
                new NicknameDialog.NicknameListener() {
                    @Override
                    public void onConfirm(String content) {
                        nameView.setText(content);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        nicknameDialog.show();
    }

    /**
     * The left button writes the female label and the right button the male label into genderView;
     * only the shown text changes here.
     */
    private void showGenderDialog() {
        GenderDialog genderDialog = new GenderDialog(activity,
                new GenderDialog.GenderListener() {
                    @Override
                    public void onLeftClick() {
                        genderView.setText("女");
                    }

                    @Override
                    public void onRightClick() {
                        genderView.setText("男");
                    }
                });
        genderDialog.show();
    }

    @Override
    public void initViews() {
        avatarView = (CircleImageView) findViewById(R.id.iv_avatar);
        UserInfo2 userInfo = KoalaApplication.getInstance().getUserInfo();
        Glide.with(context)
                .load(userInfo.avatarUrl)
                .into(avatarView);

        nameView = (TextView) findViewById(R.id.tv_name);
        genderView = (TextView) findViewById(R.id.tv_gender);
        phoneView = (TextView) findViewById(R.id.tv_phone);
        nameView.setText(userInfo.nickname);
        genderView.setText(userInfo.gender);
        // An empty phone shows the unbound label, which onClick later compares against to decide
        // whether binding is offered.
        if (TextUtils.isEmpty(userInfo.phone)) {
            phoneView.setText(R.string.personal_phone_unbind);
        } else {
            phoneView.setText(userInfo.phone);
        }

        findViewById(R.id.ll_phone_layout).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaching this activity is handed to PhotoUtil.parseResult with its codes,
        // and whatever bitmap it returns is set as the avatar.
        Bitmap bitmap = PhotoUtil.parseResult(activity, requestCode, resultCode, data);
        avatarView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_logout:
                LogoutDialog logoutDialog = new LogoutDialog(context, new LogoutDialog.LogoutListener() {
                    @Override
                    public void onLeftClicked() {
                    }

                    @Override
                    public void onRightClicked() {
                        // setResult runs before finish so the result reaches the caller. The lines
                        // after finish still run, resetting the application's user to an empty
                        // UserInfo2 and clearing the saved user id.
                        setResult(HomeActivity.RESULT_LOGOUT);
                        finish();
                        KoalaApplication.getInstance().setUserInfo(new UserInfo2());
                        UserInfo2.clearUserId(context);
                    }
                });
                logoutDialog.show();
                break;
            case R.id.iv_avatar:
                HeadDialog dialog = new HeadDialog(activity, new HeadDialog.HeadListener() {
                    @Override
                    public void onLeftClick() {
                        PhotoUtil.openCamera(activity);
                    }

                    @Override
                    public void onRightClick() {
                        PhotoUtil.openGallery(activity);
                    }
                });
                dialog.show();
                break;
            case R.id.ll_personal_name:
                showNameDialog();
                break;
            case R.id.ll_personal_gender:
                showGenderDialog();
                break;
            case R.id.ll_phone_layout:
                // The bind dialog opens only while the row shows the unbound label; when a number
                // is bound, the tap does nothing.
                if (getString(R.string.personal_phone_unbind).equals(phoneView.getText().toString())) {
                    BindPhoneNumDialog bindDialog = new BindPhoneNumDialog(context, new BindPhoneNumDialog.BindSuccessListener() {
                        @Override
                        public void onSuccess() {
                            // The new number is read back from the application's UserInfo2, so the
                            // dialog must have stored it there before calling onSuccess.
                            phoneView.setText(KoalaApplication.getInstance().getUserInfo().phone);
                        }
                    });
                    bindDialog.show();
                }
                break;
        }
    }
}
