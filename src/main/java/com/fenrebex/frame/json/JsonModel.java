/*
 * Base class for models whose public fields carry a non-empty JsonField name, each mapped to that
 * JSON key. fromJson and toJson walk those fields and hand each one to JsonReflect, which recurses
 * into nested models and lists.
 */
package com.fenrebex.frame.json;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * 以JsonField标记字段的JSON模型
 */
public abstract class JsonModel {
	
	
	/**
	 * @param jSONObject
	 * 初始化类
	 */
	protected void fromJson(final JSONObject jSONObject) {
		/// 模型对象字段
		final Field[] fields = getClass().getFields();
		if (null == fields) { 
			return; 
		}
		
		/// 遍历类对象
		for (final Field field : fields) {
			
			/// 获取标记
			final JsonField mark = field.getAnnotation(JsonField.class);
			// getFields returns only public fields, inherited ones included, so a marked private
			// or protected field is never mapped.
			if (null == mark) {  
				continue;
			}
			
			/// 反射反序列化
			final String markName = mark.name();
			if (null == markName || markName.length() == 0) {  
				continue; 
			}
			JsonReflect.readField(jSONObject, markName, this, field);
		}
	}

	/**
	 * @return
	 * 转成JSONObject
	 */
	protected JSONObject toJson() {
		/// 最终json对象
		final JSONObject jsonObject = new JSONObject();
		
		/// 模型对象字段
		final Field[] fields = getClass().getFields();
		if (null == fields) {
			return jsonObject;
		}
		
		/// 遍历类对象
		for (final Field field : fields) {
			
			/// 获取标记
			final JsonField mark = field.getAnnotation(JsonField.class);
			if (null == mark) {
				continue;
			}
			
			/// 反射序列化
			final String markName = mark.name();
			if (null == markName || markName.length() == 0) {
				continue;
			}
			// A failure on one field is caught inside JsonReflect, so the remaining fields are
			// still written.
			JsonReflect.writeField(jsonObject, markName, this, field);
		}
		
		/// 返回数据
		return jsonObject;
	}
}
