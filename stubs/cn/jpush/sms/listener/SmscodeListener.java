/*
 * Stand-in for the JPush SMS SDK (not served by any registry): told whether a verification code
 * was issued (and the id of that issue) or why not.
 */
package cn.jpush.sms.listener;

public interface SmscodeListener {

	void getCodeSuccess(String uuid);

	void getCodeFail(int errCode, String errMsg);
}
