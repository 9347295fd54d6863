/*
 * Lets a logged-in user withdraw a given amount to an account after confirming a phone number with
 * an SMS code. initViews reads the cached user and the amount, blocks the form when the balance is
 * too low and fills in details already on record. Sending a code starts a 60-second countdown
 * driven by handler. Submitting checks the inputs in order, verifies the code through the SMS SDK
 * and posts an encrypted request on a worker thread. handler then shows the result screen, or
 * re-enables the form with a message.
 */
package com.bralevo.shiwan.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.sms.SMSSDK;
import cn.jpush.sms.listener.SmscheckListener;
import cn.jpush.sms.listener.SmscodeListener;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.api.CommonParams;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.model.UserInfo2;
import com.bralevo.shiwan.util.AesCipher;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.MessageUtil;
import com.bralevo.shiwan.util.Prefs;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

public class WithdrawalsActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Message codes for handler: one for each countdown tick and three for the withdrawal
     * outcomes.
     */
    public final static int MSG_COUNTDOWN = 0;
    public final static int MSG_WITHDRAW_FAIL = 1;
    public final static int MSG_WITHDRAW_SUCCESS = 2;
    public final static int MSG_WITHDRAW_INFO = 3;
    public static final String PHONE_PATTERN = "^((17[0-9])|(14[0-9])|(13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";

    /**
     * Phone number read from the input when the user submits; buildWithdrawUrl sends it, and a
     * successful withdrawal stores it in the cached user.
     */
    private String phone;
    /**
     * Code and phone of the last successful SMS check, with codeVerified as its flag. A later
     * submit with the same pair skips the SDK check; both strings are non-null whenever the flag
     * is true.
     */
    private String verifiedCode;
    private String verifiedPhone;
    private boolean codeVerified;
    private TextView sendCodeButton;
    private TextView amountText;
    private View formLayout;
    private TextView titleText;
    private TextView backText;
    private TextView instructionText;
    private EditText nameInput;
    private EditText paymentInput;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView submitButton;
    /**
     * Whole amount from the intent extra, 10 when the extra is missing. It is compared with the
     * balance and sent to the server as a string.
     */
    private int amount;
    private View resultLayout;
    private UserInfo2 user;

    private ProgressDialog progressDialog;
    private String accountName;
    private String accountNumber;

    /**
     * Seconds left before the code can be sent again; reset to 60 on each send.
     */
    private int countdown = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawals);
    }

    @Override
    public void initViews() {
        user = KoalaApplication.getInstance().getUserInfo();
        formLayout = findViewById(R.id.ll_withdrawals_layout);
        resultLayout = findViewById(R.id.ll_withdrawals_result_layout);
        sendCodeButton = (TextView) findViewById(R.id.btn_send_code);
        sendCodeButton.setOnClickListener(this);
        amountText = (TextView) findViewById(R.id.tv_withdrawals_amount);
        // currentMoney is a string that must parse as a number. For example, an amount of 50
        // against a balance of 32.5 disables both buttons, and the submit button never gets a
        // listener.
        amount = getIntent().getIntExtra("amount", 10);
        amountText.setText(amount + "元");
        nameInput = (EditText) findViewById(R.id.et_withdrawals_name);
        paymentInput = (EditText) findViewById(R.id.et_withdrawals_payment);
        phoneInput = (EditText) findViewById(R.id.et_withdrawals_phone);
        codeInput = (EditText) findViewById(R.id.et_withdrawals_verifi_code);
        submitButton = (TextView) findViewById(R.id.btn_withdrawals);
        View doneButton = findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);
        if (amount > Double.parseDouble(user.currentMoney)) {
            submitButton.setText("余额不足");
            submitButton.setEnabled(false);
            sendCodeButton.setEnabled(false);
        } else {
            submitButton.setOnClickListener(this);
        }
        ImageView back = (ImageView) findViewById(R.id.iv_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.tv_activity_title);
        titleText.setText(R.string.btn_withdrawals);
        titleText.setVisibility(View.GONE);
        backText = (TextView) findViewById(R.id.tv_back);
        backText.setVisibility(View.VISIBLE);
        backText.setOnClickListener(this);

        instructionText = (TextView) findViewById(R.id.tv_withdrawals_instruction);
        instructionText.setVisibility(View.VISIBLE);
        instructionText.setOnClickListener(this);

        // A phone already on the user record is filled in and locked, so codes go to that number.
        if (!TextUtils.isEmpty(user.phone)) {
            phoneInput.setText(user.phone);
            phoneInput.setEnabled(false);
        }
        // Level 1 users with both account fields stored get them filled in and locked. value holds
        // the name and label the account, matching how a successful withdrawal stores them.
        if (user.level == 1 && !TextUtils.isEmpty(user.accountInfo.value)
                && !TextUtils.isEmpty(user.accountInfo.label)) {
            nameInput.setEnabled(false);
            paymentInput.setEnabled(false);
            nameInput.setText(user.accountInfo.value);
            paymentInput.setText(user.accountInfo.label);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_withdrawals_instruction:
                startActivity(new Intent(context, WithdrawalsInstructionActivity.class));
                break;

            case R.id.btn_withdrawals:
                // The checks run in order and stop at the first failure: balance, name, account,
                // phone, then a non-empty code. Only when all pass is the button disabled and the
                // code verified, and each later failure path enables it again.
                accountName = nameInput.getText().toString();
                if (amount > Double.parseDouble(user.currentMoney)) {
                    MessageUtil.showToastResource(context, R.string.excess_withdrawal_amount);
                } else if (TextUtils.isEmpty(accountName)) {
                    MessageUtil.showToastResource(context, R.string.withdrawals_name_empty);
                } else {
                    accountNumber = paymentInput.getText().toString();
                    if (TextUtils.isEmpty(accountNumber)) {
                        MessageUtil.showToastResource(context, R.string.withdrawals_payment_empty);
                    } else {
                        phone = phoneInput.getText().toString();
                        String code = codeInput.getText().toString();
                        // isValidPhone accepts any input of exactly 11 characters.
                        if (TextUtils.isEmpty(phone) || !isValidPhone(phone)) {
                            MessageUtil.showToastResource(context, R.string.phonenum_not_match);
                        } else if (TextUtils.isEmpty(code)) {
                            MessageUtil.showToastResource(context, R.string.verify_code_not_match);
                        } else {
                            submitButton.setEnabled(false);
                            verifySmsCode(phone, code);
                        }
                    }
                }
                break;

            case R.id.btn_send_code:
                // A local variable; the phone field is set only on submit.
                String phone = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phone) || !isValidPhone(phone)) {
                    MessageUtil.showToastResource(context, R.string.phonenum_not_match);
                } else {
                    sendCodeButton.setEnabled(false);
                    // The button stays disabled until the countdown reaches zero, whether or not
                    // the SDK reports success.
                    sendSmsCode(phone);
                    countdown = 60;
                    // Pending ticks are removed first so only one countdown runs at a time.
                    handler.removeMessages(MSG_COUNTDOWN);
                    handler.sendEmptyMessage(MSG_COUNTDOWN);
                }
                break;

            case R.id.btn_done:
            case R.id.tv_back:
            case R.id.iv_back:
                finish();
        }
    }

    /**
     * Runs on the UI thread; the worker thread reports back only through these messages.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case MSG_COUNTDOWN:
                    // Each tick decrements before it shows the value, so the first, immediate tick
                    // shows 59. The next ticks come one second apart, and at 0 the resend text is
                    // shown and the button is enabled again.
                    countdown --;
                    sendCodeButton.setText(context.getString(R.string.btn_verify_code_sended, countdown));
                    if (countdown <= 0) {
                        sendCodeButton.setEnabled(true);
                        sendCodeButton.setText(R.string.btn_verify_code_resend);
                    } else {
                        handler.removeMessages(MSG_COUNTDOWN);
                        handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                    }
                    break;

                case MSG_WITHDRAW_INFO:
                    hideLoading();
                    // The server's info text from a reply whose code was not 200.
                    MessageUtil.showToast(context, (String) msg.obj);
                    submitButton.setEnabled(true);
                    break;

                case MSG_WITHDRAW_FAIL:
                    hideLoading();
                    submitButton.setEnabled(true);
                    MessageUtil.showToastResource(context, R.string.withdrawals_fail);
                    break;

                case MSG_WITHDRAW_SUCCESS:
                    hideLoading();
                    instructionText.setVisibility(View.GONE);
                    backText.setVisibility(View.GONE);
                    titleText.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.VISIBLE);
                    formLayout.setVisibility(View.GONE);
                    // Each successful withdrawal adds 1 to the stored me_score counter.
                    long score = Prefs.getLong(context, "me_score");
                    score += 1;
                    Prefs.putLong(context, "me_score", score);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown chain so no tick updates the button after the activity is destroyed.
        handler.removeMessages(MSG_COUNTDOWN);
    }

    /**
     * Needs a logged-in user; otherwise it only shows a message and enables the button again. The
     * worker builds the URL, then decodes, decrypts and parses the reply. Code 200 sends success,
     * a reply with info sends that text, and anything else, including an empty reply or an
     * exception, sends failure.
     */
    private void submitWithdrawal(final int type, final String account, final String accountName, final String amount) {
        if (!user.loggedIn) {
            MessageUtil.showToastResource(context, R.string.no_login);
            submitButton.setEnabled(true);
        } else {
            showLoading();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = buildWithdrawUrl(type, account, accountName, amount);
                    Logger.info("cashedMoney url", url);
                    if (url != null) {
                        try {
                            String response = HttpUtils.get(url);
                            if (!TextUtils.isEmpty(response)) {
                                Logger.info("cashedMoney onResponse", response);
                                //解码，得到加密的请求参数
                                String param = URLDecoder.decode(response, "utf-8");
                                //解密
                                String decryptParam = AesCipher.decrypt(param);
                                JSONObject jsonObject = new JSONObject(decryptParam);
                                Logger.info("cashedMoney onResponse", jsonObject.toString());
                                int resultCode = jsonObject.optInt("code");
                                // Before the UI is told, the cached user gets the phone, the
                                // account, the name and level 1, so the next visit fills in and
                                // locks these fields.
                                if (resultCode == 200) {
                                    //更新本地缓存
                                    KoalaApplication.getInstance().getUserInfo().phone = phone;
                                    KoalaApplication.getInstance().getUserInfo().accountInfo.label = account;
                                    KoalaApplication.getInstance().getUserInfo().accountInfo.value = accountName;
                                    KoalaApplication.getInstance().getUserInfo().level = 1;
                                    //发送成功的消息
                                    handler.sendEmptyMessage(MSG_WITHDRAW_SUCCESS);
                                    return;
                                } else if (jsonObject.has("info")) {
                                    String info = jsonObject.optString("info");
                                    Message message = new Message();
                                    message.what = MSG_WITHDRAW_INFO;
                                    message.obj = info;
                                    handler.sendMessage(message);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    handler.sendEmptyMessage(MSG_WITHDRAW_FAIL);
                }
            }).start();
        }
    }

    /**
     * Requests a code through the JPush SMS SDK; the callbacks only log and show a toast, and the
     * countdown runs apart from them.
     */
    private void sendSmsCode(String phone) {
        SMSSDK.getInstance().getSmsCodeAsyn(phone, "YOUR_SMS_TEMPLATE_ID", new SmscodeListener() {
            @Override
            public void getCodeFail(int errCode, String errMsg) {
                Logger.debug("BindPhoneNumDialog", "getCodeFail:" + errCode + "_" + errMsg);
                MessageUtil.showToastResource(context, R.string.sms_code_error);
            }

            @Override
            public void getCodeSuccess(String vid) {
                Logger.debug("BindPhoneNumDialog", "getCodeSuccess:" + vid);
                MessageUtil.showToastResource(context, R.string.sms_code_succeed);
            }
        });
    }

    /**
     * The && order means the cached strings are read only once codeVerified is true. Both branches
     * end in submitWithdrawal with type 2 and the amount as a string, and a failed check enables
     * the submit button again.
     */
    private void verifySmsCode(final String phone, final String code) {
        if (codeVerified && verifiedCode.equals(code) && verifiedPhone.equals(phone)) {
            Logger.debug("BindPhoneNumDialog", "checkCodeSuccess");
            submitWithdrawal(2, accountNumber, accountName, amount + "");
        } else {
            SMSSDK.getInstance().checkSmsCodeAsyn(phone, code, new SmscheckListener() {
                @Override
                public void checkCodeFail(int errCode, String msg) {
                    Logger.debug("BindPhoneNumDialog", "checkCodeFail:" + errCode + "_" + msg);
                    MessageUtil.showToastResource(context, R.string.sms_code_check_error);
                    submitButton.setEnabled(true);
                }

                @Override
                public void checkCodeSuccess(String data) {
                    verifiedCode = code;
                    verifiedPhone = phone;
                    codeVerified = true;
                    Logger.debug("BindPhoneNumDialog", "checkCodeSuccess:" + data);
                    submitWithdrawal(2, accountNumber, accountName, amount + "");
                }
            });
        }
    }

    /**
     * Puts the common parameters and the withdrawal fields into JSON, encrypts it, URL-encodes the
     * result and appends it as the info query value; id_card is always sent empty. If any step
     * throws, the prefix is returned with no payload.
     */
    private String buildWithdrawUrl(int method, String account, String accountName, String amount) {
        String url = "http://api.rewards.example/api2/moeny_withdraw?info=";
        try {
            //创建json对象
            JSONObject jsonObject = CommonParams.buildCommonParams(context);
            //添加各种属性
            jsonObject.put("phone", phone);
            jsonObject.put("type", method);
            jsonObject.put("account", account);
            jsonObject.put("account_name", accountName);
            jsonObject.put("id_card", "");
            jsonObject.put("withdraw_money", amount);
            //加密
            String encryptedRequest = AesCipher.encrypt(jsonObject.toString());
            //编码，得到能在浏览器中传输的特殊字符
            String encodedRequest = URLEncoder.encode(encryptedRequest, "utf-8");
            //拼接好请求路径
            url = "http://api.rewards.example/api2/moeny_withdraw?info=" + encodedRequest;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Creates a new dialog on each call; hideLoading dismisses the most recent one.
     */
    private void showLoading() {
        submitButton.setEnabled(false);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.withdrawalling));
        progressDialog.show();
    }

    private boolean isValidPhone(String phone) {
        return phone.length() == 11;
    }

    /**
     * Also enables submit again, so every outcome handled by handler leaves the button clickable,
     * even on the success screen where the form is hidden.
     */
    private void hideLoading() {
        submitButton.setEnabled(true);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
