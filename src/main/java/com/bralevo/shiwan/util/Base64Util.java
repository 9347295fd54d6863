package com.bralevo.shiwan.util;

import android.util.Base64;

/**
 * Base64 编解码，flags 同 android.util.Base64（0 即 DEFAULT）
 */
public class Base64Util {

    public static byte[] decode(String str, int flags) {
        return Base64.decode(str, flags);
    }

    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }
}
