/*
 * A Bmob cloud object pairing an id and a user id with the device's Android id, IMEI, MAC and IP
 * address.
 */
package com.bralevo.shiwan.model;

import cn.bmob.v3.BmobObject;

public class XposedUser extends BmobObject {
    public String id="";
    public String userid="";
    public String androidId = "";
    public String imei = "";
    public String mac = "";
    public String ip = "";
}
