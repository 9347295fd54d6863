/*
 * Stand-in for the Bmob cloud SDK (not served by any registry): a query on one table, which the
 * listener's type argument names. A row matches when every column given equals its value; a
 * column the table does not have fails the query with a BmobException.
 */
package cn.bmob.v3;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.bmob.v3.listener.FindListener;

public class BmobQuery<T> {

	private final Map<String, Object> equalTo = new LinkedHashMap<>();

	public BmobQuery<T> addWhereEqualTo(String column, Object value) {
		equalTo.put(column, value);
		return this;
	}

	public void findObjects(FindListener<T> listener) {
		Class<?> table = null;
		Type type = listener.getClass().getGenericSuperclass();
		if (type instanceof ParameterizedType) {
			Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
			if (argument instanceof Class) {
				table = (Class<?>) argument;
			}
		}
		Bmob.find(table, new LinkedHashMap<>(equalTo), listener);
	}
}
