/*
 * Stand-in for the Bmob cloud SDK (not served by any registry): the callback of
 * BmobQuery.findObjects, told the matching rows or the error. Its type argument names the table.
 */
package cn.bmob.v3.listener;

import java.util.List;

import cn.bmob.v3.exception.BmobException;

public abstract class FindListener<T> {

	public abstract void done(List<T> list, BmobException e);
}
