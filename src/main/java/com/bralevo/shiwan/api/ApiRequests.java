/*
 * Wraps each reward-server call in a static method. Each call starts from
 * CommonParams.buildCommonParams, adds its own fields, AES-encrypts the JSON with AesCipher,
 * URL-encodes it into the info query parameter and fetches the reply with HttpUtils.get. Replies
 * are URL-decoded, decrypted and parsed as JSON, and a code of 200 marks success. init must run
 * before any call so that AesCipher.key is set. Most calls start a new thread and invoke their
 * callback on that thread, so a caller that touches views must switch to the UI thread itself.
 * Successful calls also update the me_score preference or the application's UserInfo2.
 */
package com.bralevo.shiwan.api;

import android.content.Context;
import android.text.TextUtils;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.model.AdInfo;
import com.bralevo.shiwan.model.AppTask;
import com.bralevo.shiwan.model.TaskStep;
import com.bralevo.shiwan.model.UserInfo2;
import com.bralevo.shiwan.util.AesCipher;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.MoneyUtil;
import com.bralevo.shiwan.util.Prefs;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiRequests {

    public static String placeholder(Context context, String a, String b, String c, String d) { return null; }
    // Sets the AES key of every request and reply from the app's setting (16 ASCII chars)
    public static void init(Context context) {
        AesCipher.key = context.getString(R.string.api_key).getBytes();
    }

    /**
     * Result of joinUserSign. onFailure receives either the server's info text for a non-200 code
     * or the local daily_sign_error string when no reply could be read.
     */
    public interface UserSignCallback {
        void onSuccess(String reward);
        void onFailure(String msg);
    }

    /**
     * Result of commitTaskStatus. It carries no detail, so a non-200 code, an empty reply and an
     * exception all look the same to the caller.
     */
    public interface TaskStatusCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Result of startTask. onFailure gets the server's info text for a non-200 code, or the
     * network_error string when no reply could be read or parsed.
     */
    public interface StartTaskCallback {
        void onSuccess();
        void onFailure(String msg);
    }

    /**
     * Result of bindApprentice. Its failure texts follow the same split as StartTaskCallback: the
     * server info text or network_error.
     */
    public interface ApprenticeCallback {
        void onSuccess();
        void onFailure(String msg);
    }

    /**
     * Result of commitClickTask. onSuccess receives the reply's price field as text, which is an
     * empty string when the field is missing, because optString defaults to that.
     */
    public interface ClickTaskCallback {
        void onSuccess(String reward);
        void onFailure(String msg);
    }

    /**
     * Result of updateMoneyInfo. onSuccess fires only after the UserInfo2 money fields and the
     * account list have been refreshed.
     */
    public interface MoneyInfoCallback {
        void onSuccess();
        void onFailure();
    }

    // Encrypts the common params and appends them as the "info" query parameter
    public static String appendInfoToUrl(Context context, String url) {
        // Building, encrypting and encoding all happen before url is touched, and the two appends
        // cannot throw. So on any failure the input url comes back unchanged, without an info
        // parameter.
        try {
            JSONObject paramsObject = CommonParams.buildCommonParams(context);
            String encryptedParams = AesCipher.encrypt(paramsObject.toString());
            encryptedParams = URLEncoder.encode(encryptedParams, "utf-8");
            url += "?info=";
            url += encryptedParams;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Daily sign-in request that sends only the common params. On code 200 it adds one to me_score
     * and passes the constant "0.05" to onSuccess, not a value taken from the reply.
     */
    public static void joinUserSign(final Context context, final UserSignCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The base URL already ends with the info parameter name, so the encoded
                // ciphertext is appended directly. If building or encrypting throws, the request
                // still goes out with nothing after the equals sign.
                String url = "http://api.rewards.example/apiUserSign/join?info=";
                try {
                    JSONObject paramsObject = CommonParams.buildCommonParams(context);
                    Logger.info("userSign request", paramsObject.toString());
                    String params = AesCipher.encrypt(paramsObject.toString());
                    params = URLEncoder.encode(params, "utf-8");
                    url += params;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.info("userSign url", url);
                try {
                    String response = HttpUtils.get(url);
                    // HttpUtils.get returns null for a non-200 status or an I/O error.
                    // TextUtils.isEmpty treats null and "" alike, so both skip to the generic
                    // daily_sign_error failure below.
                    if (!TextUtils.isEmpty(response)) {
                        Logger.info("userSign onResponse", response);
                        // Replies are URL-encoded ciphertext, so the order is decode, then
                        // decrypt, then parse. Swapping the first two would hand percent escapes
                        // to AesCipher.
                        response = URLDecoder.decode(response, "utf-8");
                        response = AesCipher.decrypt(response);
                        JSONObject jsonObject = new JSONObject(response);
                        Logger.info("userSign onResponse", jsonObject.toString());
                        // optInt gives 0 when code is absent or not numeric, so such a reply is
                        // treated as a failure and reported with its info text.
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        if (code == 200) {
                            // me_score is a local counter kept in Prefs. Each successful sign-in,
                            // sign task, click and status-6 report adds one, so a stored 4 becomes
                            // 5.
                            long score = Prefs.getLong(context, "me_score");
                            score++;
                            Prefs.putLong(context, "me_score", score);
                            if (callback != null) {
                                callback.onSuccess("0.05");
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(info);
                            }
                        }
                        // Returning here means a reply that was parsed, whether it succeeded or
                        // not, cannot also trigger the generic error callback below.
                        return;
                    }
                } catch (Exception e) {
                    // Decode, decrypt and JSON parse errors all land here as well as network
                    // faults, and then fall through to the daily_sign_error failure.
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onFailure(context.getString(R.string.daily_sign_error));
                }
            }
        }).start();
    }

    /**
     * Reports task.taskId and task.status to the server. On code 200 it calls onSuccess, and only
     * that branch returns early, so a parsed non-200 reply, an empty reply and an exception all
     * end in onFailure().
     */
    public static void commitTaskStatus(final Context context, final AppTask task, final TaskStatusCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://api.rewards.example/apiTask/status?info=";
                try {
                    JSONObject paramsObject = CommonParams.buildCommonParams(context);
                    paramsObject.put("task_id", task.taskId);
                    paramsObject.put("status", task.status);
                    String params = AesCipher.encrypt(paramsObject.toString());
                    params = URLEncoder.encode(params, "utf-8");
                    url += params;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.info("commitTaskStateThread url", url);
                try {
                    String response = HttpUtils.get(url);
                    if (!TextUtils.isEmpty(response)) {
                        Logger.info("commitTaskStateThread onResponse", response);
                        response = URLDecoder.decode(response, "utf-8");
                        response = AesCipher.decrypt(response);
                        JSONObject jsonObject = new JSONObject(response);
                        Logger.info("commitTaskStateThread onResponse", jsonObject.toString());
                        int code = jsonObject.optInt("code");
                        if (code == 200) {
                            if (callback != null) {
                                // Only status 6 adds to me_score. Other status values succeed
                                // without changing the counter.
                                if (task.status == 6) {
                                    long score = Prefs.getLong(context, "me_score");
                                    score++;
                                    Prefs.putLong(context, "me_score", score);
                                }
                                callback.onSuccess();
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }).start();
    }

    /**
     * Unlike the other calls, a parsed non-200 reply is passed on as onFailure(code, info) with
     * the server's own code. An empty reply gives onFailure(0, ""), and an exception gives code
     * 202 with the network_error text.
     */
    public static void commitSignTask(final Context context, final String taskId, final SignCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://api.rewards.example/apiSign/join?info=";
                try {
                    JSONObject paramsObject = CommonParams.buildCommonParams(context);
                    paramsObject.put("task_id", taskId);
                    String params = AesCipher.encrypt(paramsObject.toString());
                    params = URLEncoder.encode(params, "utf-8");
                    url += params;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.info("commitTaskStateThread url", url);
                try {
                    String response = HttpUtils.get(url);
                    // code and info start as 0 and the empty string, and these are the values the
                    // empty-reply case reports.
                    int code = 0;
                    String info = "";
                    if (!TextUtils.isEmpty(response)) {
                        Logger.info("commitTaskStateThread onResponse", response);
                        response = URLDecoder.decode(response, "utf-8");
                        response = AesCipher.decrypt(response);
                        JSONObject jsonObject = new JSONObject(response);
                        Logger.info("commitTaskStateThread onResponse", jsonObject.toString());
                        code = jsonObject.optInt("code");
                        info = jsonObject.optString("info");
                        if (code == 200) {
                            long score = Prefs.getLong(context, "me_score");
                            score++;
                            Prefs.putLong(context, "me_score", score);
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            return;
                        }
                    }
                    if (callback != null) {
                        // This is reached either after a parsed non-200 reply, carrying the
                        // server's code and info, or after an empty reply, carrying the initial 0
                        // and "".
                        callback.onFailure(code, info);
                    }
                } catch (Exception e) {
                    // Exceptions here include decode, decrypt and parse failures of a reply, not
                    // just network faults, yet all of them are reported as 202.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(202, context.getString(R.string.network_error));
                    }
                }
            }
        }).start();
    }

    /**
     * Records a click on taskId. On success it adds one to me_score and passes on the reply's
     * price, so a reply with price 0.3 gives onSuccess("0.3").
     */
    public static void commitClickTask(final Context context, final String taskId, final ClickTaskCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://api.rewards.example/apiTask/click?info=";
                try {
                    JSONObject paramsObject = CommonParams.buildCommonParams(context);
                    paramsObject.put("task_id", taskId);
                    String params = AesCipher.encrypt(paramsObject.toString());
                    params = URLEncoder.encode(params, "utf-8");
                    url += params;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.info("commitClickTaskState url", url);
                try {
                    String response = HttpUtils.get(url);
                    if (!TextUtils.isEmpty(response)) {
                        Logger.info("commitClickTaskState onResponse", response);
                        response = URLDecoder.decode(response, "utf-8");
                        response = AesCipher.decrypt(response);
                        JSONObject jsonObject = new JSONObject(response);
                        Logger.info("commitClickTaskState onResponse", jsonObject.toString());
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        if (code == 200) {
                            long score = Prefs.getLong(context, "me_score");
                            score++;
                            Prefs.putLong(context, "me_score", score);
                            if (callback != null) {
                                callback.onSuccess(jsonObject.optString("price"));
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(info);
                            }
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    // Reached after an empty reply or any exception. A parsed non-200 reply has
                    // already returned with the server's info text.
                    callback.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }

    /**
     * Registers the start of an ad task from AdInfo fields and always sends status 1. Unlike the
     * sign and click calls, it changes no local state on success.
     */
    public static void startTask(final Context context, final AdInfo adInfo, final StartTaskCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://api.rewards.example/apiTask/task?info=";
                try {
                    JSONObject paramsObject = CommonParams.buildCommonParams(context);
                    // The ad's ad_id is sent under task_id, the same key that the status and click
                    // calls use to identify the task.
                    paramsObject.put("task_id", adInfo.ad_id);
                    paramsObject.put("id_int", adInfo.id_int);
                    paramsObject.put("ad_op_type", adInfo.ad_op_type);
                    paramsObject.put("package_name", adInfo.ad_packname);
                    paramsObject.put("app_name", adInfo.ad_name);
                    paramsObject.put("app_icon", adInfo.ad_icon);
                    paramsObject.put("status", 1);
                    Logger.info("startTask request", paramsObject.toString());
                    String params = AesCipher.encrypt(paramsObject.toString());
                    params = URLEncoder.encode(params, "utf-8");
                    url += params;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Logger.info("startTask url", url);
                    String response = HttpUtils.get(url);
                    if (!TextUtils.isEmpty(response)) {
                        Logger.info("startTask onResponse", response);
                        response = URLDecoder.decode(response, "utf-8");
                        response = AesCipher.decrypt(response);
                        JSONObject jsonObject = new JSONObject(response);
                        Logger.info("startTask onResponse", jsonObject.toString());
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        if (code == 200) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(info);
                            }
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }

    /**
     * Links the user to a master through an invite code sent as master_code. On code 200 the
     * application's UserInfo2 is updated before onSuccess is called.
     */
    public static void bindApprentice(final Context context, final String inviteCode, final ApprenticeCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://api.rewards.example/api2/appren_master?info=";
                try {
                    JSONObject paramsObject = CommonParams.buildCommonParams(context);
                    paramsObject.put("master_code", inviteCode);
                    String params = AesCipher.encrypt(paramsObject.toString());
                    params = URLEncoder.encode(params, "utf-8");
                    url += params;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.info("apprentice url", url);
                try {
                    String response = HttpUtils.get(url);
                    if (!TextUtils.isEmpty(response)) {
                        Logger.info("apprentice onResponse", response);
                        response = URLDecoder.decode(response, "utf-8");
                        response = AesCipher.decrypt(response);
                        JSONObject jsonObject = new JSONObject(response);
                        Logger.info("apprentice onResponse", jsonObject.toString());

                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        if (code == 200) {
                            // The stored masterCode is the code that was sent, not one echoed by
                            // the server. master_name and master_face become empty strings if the
                            // reply lacks them.
                            KoalaApplication.getInstance().getUserInfo().masterCode = inviteCode;
                            KoalaApplication.getInstance().getUserInfo().masterName = jsonObject.optString("master_name");
                            KoalaApplication.getInstance().getUserInfo().masterAvatarUrl = jsonObject.optString("master_face");
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(info);
                            }
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (callback != null) {
                    callback.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }

    /**
     * Refreshes the money fields of UserInfo2 from the summary reply and rebuilds its
     * withdrawAccounts list. No code field is checked, so every reply that decrypts and parses
     * counts as success.
     */
    public static void updateMoneyInfo(final Context context, final MoneyInfoCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://api.rewards.example/api2/moeny_summary?info=";
                try {
                    JSONObject paramsObject = CommonParams.buildCommonParams(context);
                    String params = AesCipher.encrypt(paramsObject.toString());
                    params = URLEncoder.encode(params, "utf-8");
                    url += params;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.info("updateMoneyInfo url", url);
                if (url != null) {
                    try {
                        String response = HttpUtils.get(url);
                        if (!TextUtils.isEmpty(response)) {
                            Logger.info("updateMoneyInfo onResponse", response);
                            response = URLDecoder.decode(response, "utf-8");
                            response = AesCipher.decrypt(response);
                            JSONObject jsonObject = new JSONObject(response);
                            Logger.info("updateMoneyInfo onResponse", jsonObject.toString());

                            UserInfo2 userInfo = KoalaApplication.getInstance().getUserInfo();
                            // optDouble returns NaN when a key is missing or not numeric, and that
                            // NaN is passed to MoneyUtil.format as it is.
                            userInfo.currentMoney = MoneyUtil.format(jsonObject.optDouble("current_price"));
                            userInfo.totalWithdrawals = MoneyUtil.format(jsonObject.optDouble("cashed_price"));
                            userInfo.totalIncome = MoneyUtil.format(jsonObject.optDouble("total_price"));
                            userInfo.lastWithdrawal = MoneyUtil.format(jsonObject.optDouble("last_cashed"));
                            userInfo.lastIncome = MoneyUtil.format(jsonObject.optDouble("last_income"));
                            // inviteCode is overwritten only when id_card is present, so an
                            // earlier value survives a reply without it.
                            if (jsonObject.has("id_card")) {
                                userInfo.inviteCode = jsonObject.optString("id_card");
                            }
                            JSONArray withdrawAccounts = jsonObject.optJSONArray("withdraw_account");
                            // When the withdraw_account array is missing or empty,
                            // withdrawAccounts keeps its previous list instead of being cleared.
                            if (withdrawAccounts != null && withdrawAccounts.length() > 0) {
                                ArrayList<TaskStep> accounts = new ArrayList<>();
                                for (int i = 0; i < withdrawAccounts.length(); i++) {
                                    // optJSONObject returns null for an element that is not an
                                    // object. The following optInt call then throws, which sends
                                    // the whole update to onFailure.
                                    JSONObject itemObject = withdrawAccounts.optJSONObject(i);
                                    int type = itemObject.optInt("type");
                                    // Account types are compared with TaskStep status constants. A
                                    // STATUS_PENDING type fills extras.info, a STATUS_DONE type
                                    // fills accountInfo's label and value, and any other type goes
                                    // only into the list. If several accounts share a type, the
                                    // last one wins.
                                    if (type == TaskStep.STATUS_PENDING) {
                                        userInfo.extras.info = itemObject.optString("account");
                                    } else if (type == TaskStep.STATUS_DONE) {
                                        userInfo.accountInfo.label = itemObject.optString("account");
                                        userInfo.accountInfo.value = itemObject.optString("account_name");
                                    }
                                    // Every account, whatever its type, becomes a TaskStep whose
                                    // order holds the type, title holds the account and content
                                    // holds the account name.
                                    TaskStep taskStep = new TaskStep();
                                    taskStep.order = type;
                                    taskStep.title = itemObject.optString("account");
                                    taskStep.content = itemObject.optString("account_name");
                                    accounts.add(taskStep);
                                }
                                userInfo.withdrawAccounts = accounts;
                            }

                            // The edited object is handed back through setUserInfo so that the
                            // application stores the refreshed values.
                            KoalaApplication.getInstance().setUserInfo(userInfo);

                            if (callback != null) {
                                callback.onSuccess();
                            }
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }).start();
    }

    /**
     * Result of commitSignTask. The numeric code is the server's own code, 0 for an empty reply,
     * or 202 when an exception occurred.
     */
    public interface SignCallback {
        void onSuccess();
        void onFailure(int code, String msg);
    }

    /**
     * Blocking form of commitTaskStatus that runs on the caller's thread and returns true only for
     * code 200. It never changes me_score, even for status 6. On the main thread Android refuses
     * network access, and HttpUtils.get catches that, so the call would simply return false.
     */
    public static boolean commitTaskStatusSync(final Context context, final AppTask task) {
        String url = "http://api.rewards.example/apiTask/status?info=";
        try {
            JSONObject paramsObject = CommonParams.buildCommonParams(context);
            paramsObject.put("task_id", task.taskId);
            paramsObject.put("status", task.status);
            String params = AesCipher.encrypt(paramsObject.toString());
            params = URLEncoder.encode(params, "utf-8");
            url += params;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.info("commitTaskState url", url);
        boolean ret = false;
        if (url != null) {
            try {
                String response = HttpUtils.get(url);
                if (!TextUtils.isEmpty(response)) {
                    Logger.info("commitTaskState onResponse", response);
                    response = URLDecoder.decode(response, "utf-8");
                    response = AesCipher.decrypt(response);
                    JSONObject jsonObject = new JSONObject(response);
                    Logger.info("commitTaskState onResponse", jsonObject.toString());
                    int code = jsonObject.optInt("code");
                    if (code == 200) {
                        ret = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
