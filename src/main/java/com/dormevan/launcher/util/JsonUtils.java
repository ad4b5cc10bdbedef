/*
 * Converts between objects and JSON with two shared Gson instances, one compact and one
 * pretty-printed. Both have HTML escaping turned off, so characters such as < > & stay literal in
 * the output. Each conversion logs a Gson failure instead of throwing it.
 */
package com.dormevan.launcher.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonUtils {
	private static LogWrapper log = LogWrapper.getLogger(JsonUtils.class);
	
	private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private static Gson prettyGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	
	private static final TypeToken<HashMap<String, Object>> mapStringObjectType = new TypeToken<HashMap<String, Object>>(){};
	/**
	 * Public Type for List<String>, usable where a Class object cannot express the generic element
	 * type.
	 */
	public static Type listStringType = new TypeToken<List<String>>(){}.getType();
	
	
	private static final TypeToken<HashMap<String, String>> mapStringStringType = new TypeToken<HashMap<String, String>>(){};
	private static final TypeToken<LinkedHashMap<String, String>> linkedMapStringStringType = new TypeToken<LinkedHashMap<String, String>>(){};
	
	
	/**
	 * 把json字符串转换成对象
	 * @param json
	 * @param clazz
	 * @return
	 */
	public static <T> T fromJson(String json, Class<T> clazz) {
		try {
			// Malformed JSON or a type mismatch is logged and gives null.
			return gson.fromJson(json, clazz);
		} catch (Exception e) {
			log.logException(e);
			return null;
		}
	}
	
	/**
	 * 把对象转换成json字符串
	 * @param obj
	 * @return
	 */
	public static String toJson(Object obj) {
		try {
			return gson.toJson(obj);
		} catch (Exception e) {
			log.logException(e);
			return null;
		}
	}
	
	public static String toPrettyJson(Object obj) {
		try {
			return prettyGson.toJson(obj);
		} catch (Exception e) {
			log.logException(e);
			return null;
		}
	}
	
	/**
	 * 把map转换成json
	 * @param map
	 * @return
	 */
	public static String mapToJson(Map<String, String> map) {
		if (map == null) {
			return null;
		}
		
		// A serialization failure leaves this as the empty string, so callers see "" rather than
		// null. Only a null map gives null.
		String params = "";
		try {
			params = gson.toJson(map);
		} catch (Exception e) {
			log.logException(e);
		}
		return params;
	}
}
