/*
 * Fingerprints this app's signing certificates by MD5-hashing each signature's bytes and joining
 * the digests in array order. An empty string stands for no signatures, whether the package lookup
 * failed or returned none.
 */
package com.bralevo.shiwan.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * 获取签名
 */
public class SignatureUtil {

    /**
     * 获取应用签名
     */
    public static String getSignature(Context context) {
        String sign;

        // getSignatures returns null for an empty name or an unknown package; both cases, like an
        // empty array, give "".
        Signature[] signs = getSignatures(context, context.getPackageName());

        if (null == signs || signs.length == 0) {
            Logger.info("getSign", "signs is null");
            sign = "";
        } else {
            StringBuffer signBuf = new StringBuffer();
            // Two signatures yield their two digests concatenated with no separator, so the result
            // length grows with the signature count.
            for (Signature signature : signs) {
                String str = Md5Utils.md5(signature.toByteArray());
                signBuf.append(str);
            }

            Logger.info("getSign", "sign: " + signBuf);

            sign = signBuf.toString();
        }

        return sign;
    }

    /**
     * Get the raw signature array of specified package name.
     *
     * @return Signature[]
     */
    private static Signature[] getSignatures(final Context context, final String packageName) {
        if (packageName == null || packageName.length() == 0) {
            Logger.info("getRawSignature", "getSignature, packageName is null");
            return null;
        }
        Signature[] signatures = null;
        try {
            final PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info != null) {
                signatures = info.signatures;
            } else {
                Logger.info("getRawSignature", "info is null, packageName = "
                        + packageName);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // A missing package is printed and leaves signatures null rather than throwing.
            e.printStackTrace();
        }
        return signatures;
    }

}
