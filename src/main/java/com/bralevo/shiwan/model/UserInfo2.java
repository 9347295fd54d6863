/*
 * The logged-in user's profile and money totals, plus static helpers that keep the user id in
 * Prefs under the key "user_id". Money totals are strings that are shown unformatted. String
 * fields default to empty text, gender to "男", and the list and object fields start empty rather
 * than null.
 */
package com.bralevo.shiwan.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.bralevo.shiwan.util.Prefs;

import java.util.ArrayList;
import java.util.List;

public class UserInfo2 {

    public static String loadUserId(Context context) {
        return Prefs.getString(context, KEY_USER_ID);
    }

    public static void saveUserId(Context context, String id) {
        Prefs.putString(context, KEY_USER_ID, id);
    }

    /**
     * Clearing writes an empty string under the same key instead of removing the key.
     */
    public static void clearUserId(Context context) {
        Prefs.putString(context, KEY_USER_ID, "");
    }

    private static final String KEY_USER_ID = "user_id";
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_SPECIAL = 2;

    public boolean loggedIn;
    public String avatarUrl = "";
    public String phone = "";
    public String city = "";
    public String masterName = "";
    public String userIdInt = "";
    public String masterAvatarUrl = "";
    public String nickname = "";
    public String userId = "";
    public String masterCode = "";
    public String school = "";
    public String gender = "男";
    public String signature = "";
    public Bitmap avatarBitmap;
    public String currentMoney = "";
    public String totalWithdrawals = "";
    public String totalIncome = "";
    public String lastWithdrawal = "";
    public String lastIncome = "";
    public int level = 0;
    public String inviteCode = "";

    /**
     * Withdrawal accounts are kept as TaskStep objects.
     */
    public ArrayList<TaskStep> withdrawAccounts = new ArrayList<TaskStep>();

    public Extras extras = new Extras();

    public LabelPair accountInfo = new LabelPair();
    public List<Integer> ids = new ArrayList<Integer>();
}
