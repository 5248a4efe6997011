// Replacement for the signing client library's JSON writer: a bean's getters as JSON text.
package org.talvivan.client.json;

import java.lang.reflect.Method;
import java.util.Map;

public class JSONObject {

	private final org.json.JSONObject json = new org.json.JSONObject();

	public JSONObject(Object bean) {
		try {
			for (Method method : bean.getClass().getMethods()) {
				String name = method.getName();
				int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
				if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length > 0
						|| method.getDeclaringClass() == Object.class) {
					continue;
				}
				Object value = method.invoke(bean);
				if (value instanceof Map) {
					value = new org.json.JSONObject((Map<?, ?>) value);
				} else if (value instanceof Enum) {
					value = ((Enum<?>) value).name();
				}
				json.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1),
						value == null ? org.json.JSONObject.NULL : value);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
