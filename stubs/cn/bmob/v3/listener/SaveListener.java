/*
 * Stand-in for the Bmob cloud SDK (not served by any registry): the callback of
 * BmobObject.save, told the new row's objectId or the error.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class SaveListener<T> {

	public abstract void done(T result, BmobException e);
}
