/*
 * Stand-in for the Bmob cloud SDK (not served by any registry): the callback of
 * BmobObject.save, told the new row's objectId or the error. The app overrides it raw, both as
 * done(Object, BmobException) and as the untyped done(Object, Object); the store calls the first.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class SaveListener<T> {

	public abstract void done(T result, BmobException e);

	public void done(T result, Object error) {
		done(result, (BmobException) error);
	}
}
