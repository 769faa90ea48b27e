/*
 * An ArrayList that JsonReflect fills from, or writes into, a JSONArray, using the element class
 * that JsonReflect takes from the declaring field's generic type argument.
 */
package com.fenrebex.frame.json;

import java.util.ArrayList;

import org.json.JSONArray;

public final class JsonCollection<T> extends ArrayList<T> {

	/**
	 * 
	 * @param array
	 * @param clazz
	 * 从Json中加载
	 */
	protected final void fillFromJson(JSONArray array, Class clazz) {
		JsonReflect.readArray(array, this, clazz);
	}
	
	/**
	 * 
	 * @param clazz
	 * @return
	 * 转成Json
	 */
	protected final JSONArray toJson(Class clazz) {
		JSONArray array = new JSONArray();
		JsonReflect.writeArray(array, this, clazz);
		return array;
	}
}
