/*
 * Records devices flagged for cheating in the Bmob cloud, each record carrying device identifiers
 * and the IP gathered through DeviceUtils and IpUtils. saveMultiUser builds and saves a MultiUser
 * record on a new thread. checkXposedUser, gated by a Prefs flag, probes for the Xposed installer
 * package or its directories under /data/app. On a hit it hands off to saveXposedUser, which looks
 * for an existing record with the current user's id and saves a new XposedUser only when none is
 * found or the query fails. Results are only logged, and callers get nothing back.
 */
package com.bralevo.shiwan.util;

import android.content.Context;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.model.MultiUser;
import com.bralevo.shiwan.model.UserInfo2;
import com.bralevo.shiwan.model.XposedUser;

import java.io.File;
import java.util.List;

/**
 * 防作弊工具
 */
public class AntiCheatUtil {

    /**
     * 记录下来多开的人员
     */
    public static void saveMultiUser(final Context context) {
        Logger.debug("AntiCheatingUtils", "saveMultiUser");
        // All identifier lookups and the save run off the caller's thread. The method returns at
        // once, and no result reaches the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final MultiUser multiUser = new MultiUser();
                multiUser.userid = DeviceUtils.getBadIds(context);
                multiUser.androidId = DeviceUtils.getAndroidId(context);
                multiUser.mac = DeviceUtils.getMacAddress(context);
                multiUser.imei = DeviceUtils.getImei(context);
                multiUser.ip = IpUtils.getIpAddress(context);

                // 创建数据类型：保存多开人员
                multiUser.save(new SaveListener<String>() {

                    // Logs the Bmob error message on failure or the new object id on success.
                    public void handleResult(String objectId, BmobException exception) {
                        if (exception != null) {
                            Logger.debug("MultiUser 数据保存到云端", exception.getMessage());
                        } else {
                            Logger.debug("MultiUser 数据保存到云端", objectId);
                        }
                    }

                    @Override
                    public void done(String objectId, BmobException e) {
                        handleResult(objectId, e);
                    }
                });
            }
        }).start();
    }

    /**
     * 检查是否装有Xposed，装有则记录下来
     */
    public static void checkXposedUser(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean xposedInstalled = false;
                // Once this flag is true, later calls do nothing.
                boolean checked = Prefs.getBoolean(context, "checkXposedUser");
                if (!checked) {
                    xposedInstalled = AppUtil.isInstalled(context, "de.robv.android.xposed.installer");
                    if (!xposedInstalled) {
                        // Each directory probe runs only if nothing was found yet, in the order
                        // installer-1, installer, installer-2.
                        File xposedFile = new File("/data/app/de.robv.android.xposed" +
                                ".installer-1/");
                        xposedInstalled = xposedFile.exists();
                    }
                    if (!xposedInstalled) {
                        File xposedFile = new File("/data/app/de.robv.android.xposed" +
                                ".installer/");
                        xposedInstalled = xposedFile.exists();
                    }
                    if (!xposedInstalled) {
                        File xposedFile = new File("/data/app/de.robv.android.xposed" +
                                ".installer-2/");
                        xposedInstalled = xposedFile.exists();
                    }

                    if (xposedInstalled) {
                        // saveXposedUser is entered on this background thread, but its Bmob query
                        // and save report back through listeners.
                        saveXposedUser(context);
                    }
                    // The flag is set whether or not Xposed was found, so a device where it is
                    // installed later is not re-checked.
                    Prefs.putBoolean(context, "checkXposedUser", true);
                }
            }
        }).start();
    }


    /**
     * 记录下来中过Xposed毒的人员
     */
    public static void saveXposedUser(final Context context) {
        Logger.debug("AntiCheatingUtils", "saveXposedUser");
        // The cloud record is keyed by the logged-in user's numeric id, so user info must be
        // available when this is called.
        final UserInfo2 userInfo = KoalaApplication.getInstance().getUserInfo();
        final XposedUser xposedUser = new XposedUser();
        xposedUser.id = userInfo.userIdInt;
        xposedUser.userid = DeviceUtils.getBadIds(context);
        xposedUser.androidId = DeviceUtils.getAndroidId(context);
        xposedUser.mac = DeviceUtils.getMacAddress(context);
        xposedUser.imei = DeviceUtils.getImei(context);
        xposedUser.ip = IpUtils.getIpAddress(context);

        BmobQuery<XposedUser> bmobQuery = new BmobQuery<XposedUser>();
        bmobQuery.addWhereEqualTo("", xposedUser.id);
        bmobQuery.findObjects(new FindListener<XposedUser>() {

            @Override
            public void done(List<XposedUser> list, BmobException e) {
                // The error test comes first, so list is only read when the query succeeded. A
                // failed query and an empty result both lead to a save; only a non-empty result
                // skips it.
                if (e != null || list.isEmpty()) {
                    if (e != null) {
                        Logger.debug(e.getErrorCode() + "", e.getMessage() + "");
                    }
                    // 创建数据类型：保存中过Xposed毒的人员
                    xposedUser.save(new SaveListener<String>() {

                        public void handleResult(String objectId, BmobException exception) {
                            if (exception != null) {
                                Logger.debug("XposedUser 数据保存到云端", exception.getMessage());
                            } else {
                                Logger.debug("XposedUser 数据保存到云端", objectId);
                            }
                        }

                        @Override
                        public void done(String objectId, BmobException e) {
                            handleResult(objectId, e);
                        }
                    });
                } else {
                    Logger.debug("XposedUser 这个用户已经存在", xposedUser.id);
                }
            }
        });
    }
}
