/*
 * Stand-in for the Bmob cloud SDK (not served by any registry): the base of the app's cloud
 * models. save() adds a row to the model's table (see Bmob) and reports the new objectId.
 */
package cn.bmob.v3;

import cn.bmob.v3.listener.SaveListener;

public class BmobObject {

	public String objectId;

	public void save(SaveListener<String> listener) {
		Bmob.insert(this, listener);
	}
}
