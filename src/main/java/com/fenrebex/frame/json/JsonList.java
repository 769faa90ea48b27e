package com.fenrebex.frame.json;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * JsonModel列表 <br>
 * 
 * @param <T>
 */
public final class JsonList<T> extends ArrayList<T> {

	/**
	 * 
	 * @param array
	 * @param clazz
	 * 从Json中加载
	 */
	protected final void fillFromJson(final JSONArray array, final Class clazz) {
		// clazz is the element type. Elements are appended after any existing entries.
		JsonReflect.readArray(array, this, clazz);
	}
	
	/**
	 * 
	 * @param clazz
	 * @return
	 * 转成Json
	 */
	protected final JSONArray toJson(final Class clazz) {
		// Each element is written as clazz says; element types JsonReflect does not handle are
		// left out.
		final JSONArray array = new JSONArray();
		JsonReflect.writeArray(array, this, clazz);
		return array;
	}
}
