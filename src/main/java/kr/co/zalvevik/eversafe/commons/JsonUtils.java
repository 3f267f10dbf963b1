package kr.co.zalvevik.eversafe.commons;

import zalvevik.external.org.json.simple.JSONObject;

public class JsonUtils {

	/** 값이 없거나 null 이면 defaultValue, 문자열이 아니면 그 문자열 표현 */
	public static String getString(JSONObject json, String key, String defaultValue) {
		Object value = json == null ? null : json.get(key);
		return value == null ? defaultValue : value.toString();
	}

	/** 값이 없거나 숫자로 읽히지 않으면 defaultValue */
	public static Long getLong(JSONObject json, String key, Long defaultValue) {
		Object value = json == null ? null : json.get(key);
		if (value instanceof Number) return ((Number) value).longValue();
		try {
			return value == null ? defaultValue : Long.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
