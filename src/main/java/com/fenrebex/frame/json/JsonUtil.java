/*
 * Public entry points: parse turns a JSON string or JSONObject into a JsonModel subclass through
 * JsonReflect.newModel, and toJson serializes a model; null input gives null.
 */
package com.fenrebex.frame.json;

import org.json.JSONObject;

/**
 * 转化JsonModel对象的工具类 <br>
 */
public class JsonUtil {
	
	/**
	 * @param json
	 * @param clazz
	 * @return
	 * 初始化类
	 */
	public static <T extends JsonModel> T parse(final String json, final Class<T> clazz) {
		try {
			// Empty or null text, malformed JSON and any failure while building the model all end
			// in null, never an exception.
			if (null == json || json.length() <= 0) {
				return null;
			}
			
			/// 解析数据
			return parse(new JSONObject(json), clazz);
		} catch (final Throwable t) {
			new StringBuilder("[#]<JSON>解析对象失败: [#]").append(t);
		}
		return null;
	}
	
	/**
	 * @param jSONObject
	 * @param clazz
	 * @return
	 * 初始化类
	 */
	public static <T extends JsonModel> T parse(final JSONObject jSONObject, final Class<T> clazz) {
		if (null == jSONObject) {
			return null;
		}

		/// 反射获取模型对象
		return (T) JsonReflect.newModel(jSONObject, clazz);
	}

	/**
	 * @return
	 * 转成JSONObject
	 */
	public static <T extends JsonModel> JSONObject toJson(final T jsonModel) {
		if (null == jsonModel) {
			return null;
		}
		return jsonModel.toJson();
	}
}
