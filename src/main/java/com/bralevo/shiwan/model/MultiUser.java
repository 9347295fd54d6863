/*
 * A Bmob cloud object that stores a user id with the device's Android id, IMEI, MAC and IP
 * address.
 */
package com.bralevo.shiwan.model;

import cn.bmob.v3.BmobObject;

public class MultiUser extends BmobObject{
	public String userid = "";
	public String androidId = "";
	public String imei = "";
	public String mac = "";
	public String ip = "";
}
