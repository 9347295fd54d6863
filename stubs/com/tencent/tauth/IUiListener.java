/*
 * Stand-in for the Tencent QQ open SDK (not served by any registry): told how a request to the
 * QQ app ended.
 */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
