package com.torrofen.printservice.log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Reads a JSON document into plain classes: each public field takes the member of its name;
 * String fields take any value as text, ArrayList fields take arrays of their element type, and
 * other fields take objects of their class. Members without a field are skipped.
 */
public class JsonParser {

	public static Object parse(InputStream in, Class<?> type) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return convert(new JSONObject(out.toString("UTF-8")), type);
	}

	private static Object convert(Object value, Type type) throws Exception {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (type == String.class) {
			return value.toString();
		}
		if (type instanceof ParameterizedType) {
			Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(convert(array.get(i), element));
			}
			return list;
		}
		JSONObject json = (JSONObject) value;
		Object result = ((Class<?>) type).getDeclaredConstructor().newInstance();
		for (Field field : ((Class<?>) type).getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && json.has(field.getName())) {
				field.set(result, convert(json.get(field.getName()), field.getGenericType()));
			}
		}
		return result;
	}

}
