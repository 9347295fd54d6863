/*
 * Stand-in for the Bmob cloud SDK (not served by any registry): the error a store call reports
 * to its listener, with a numeric code and a message.
 */
package cn.bmob.v3.exception;

public class BmobException extends Exception {

	private final int errorCode;

	public BmobException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
