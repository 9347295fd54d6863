/*
 * Stand-in for the JPush SMS SDK (not served by any registry): told whether the code given was
 * the one issued for the phone (with the id of that issue) or why not.
 */
package cn.jpush.sms.listener;

public interface SmscheckListener {

	void checkCodeSuccess(String uuid);

	void checkCodeFail(int errCode, String errMsg);
}
