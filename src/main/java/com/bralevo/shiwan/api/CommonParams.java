/*
 * Builds the JSON object that every ApiRequests call starts from. It combines fixed client
 * markers, the user ids, channel and signature from KoalaApplication, the app's version code,
 * device and network details from DeviceUtils and IpUtils, Build fields and the stored browser
 * user agent. Callers add their own keys before encrypting, so a new object is created on every
 * call.
 */
package com.bralevo.shiwan.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.util.DeviceUtils;
import com.bralevo.shiwan.util.IpUtils;
import com.bralevo.shiwan.util.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonParams {

    /**
     * A JSONException stops the remaining puts, but the partly filled object is still returned,
     * never null.
     */
    public static JSONObject buildCommonParams(Context context) {
        JSONObject paramsObject = new JSONObject();

        try {
            paramsObject.put("user_type", 2);
            paramsObject.put("client_type", 1);
            paramsObject.put("device_type", "phone");
            paramsObject.put("user_id", KoalaApplication.getInstance().getUserInfo().userId);
            paramsObject.put("user_id_int", KoalaApplication.getInstance().getUserInfo().userIdInt);
            paramsObject.put("channel", KoalaApplication.getInstance().getChannel());
            paramsObject.put("v1_sign", KoalaApplication.getInstance().getSignature());
            // If the package cannot be found, v1_ver is left out of the object entirely and the
            // rest of the build continues.
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                int versionCode = info.versionCode;
                paramsObject.put("v1_ver", versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Each operator lookup has its own catch that stores an empty string, so a failure
            // there neither drops the key nor stops the later fields.
            try {
                paramsObject.put("mobileOperator", DeviceUtils.getSimOperator(context));
            } catch (Exception e) {
                e.printStackTrace();
                paramsObject.put("mobileOperator", "");
            }
            try {
                paramsObject.put("mobileOperatorName", DeviceUtils.getOperatorName(context));
            } catch (Exception e) {
                e.printStackTrace();
                paramsObject.put("mobileOperatorName", "");
            }
            // The same identifiers are sent under two key names each: deviceid and device_id, mac
            // and device_mac, imei and device_imei, imsi and device_imsi. The lookup is called
            // again for each key.
            paramsObject.put("deviceid", DeviceUtils.getAndroidId(context));
            paramsObject.put("device_id", DeviceUtils.getAndroidId(context));
            paramsObject.put("client_ip", IpUtils.getIpAddress(context));
            paramsObject.put("mac", DeviceUtils.getMacAddress(context));
            paramsObject.put("device_mac", DeviceUtils.getMacAddress(context));
            paramsObject.put("imsi", DeviceUtils.getImsi(context));
            paramsObject.put("imei", DeviceUtils.getImei(context));
            paramsObject.put("device_imei", DeviceUtils.getImei(context));
            paramsObject.put("device_imsi", DeviceUtils.getImsi(context));
            paramsObject.put("net_type", DeviceUtils.getNetType(context));
            paramsObject.put("os_version", Build.VERSION.RELEASE);
            paramsObject.put("device_name", Build.MODEL);
            paramsObject.put("device_vendor", Build.MANUFACTURER);

            int screenWidth = DeviceUtils.getScreenWidth(context);
            int screenHeight = DeviceUtils.getScreenHeight(context);
            // Width comes first, so a width of 1080 and a height of 2340 give 1080x2340.
            String screenSize = screenWidth + "x" + screenHeight;
            paramsObject.put("screen_size", screenSize);

            // Whatever string is stored under browser_ua is sent as is.
            String ua = Prefs.getString(context, "browser_ua");
            paramsObject.put("ua", ua);

            paramsObject.put("sdk_type", 100);
            paramsObject.put("format", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paramsObject;
    }
}
