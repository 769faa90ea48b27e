/*
 * Converts between JSON and objects by reflection, choosing a branch from the type name of a field
 * or of a collection's element class. writeField and readField handle one model field, writeArray
 * and readArray handle one collection, and newModel, newList and newCollection build nested values
 * by calling back into JsonModel.fromJson and the lists' fillFromJson. The field and factory
 * methods catch every Throwable, so a bad field leaves the rest of the conversion running and that
 * value unset or absent.
 */
package com.fenrebex.frame.json;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 反射实现JSON转化工具类
 */
class JsonReflect {
	
	
	/**
	 * @param jSONObject
	 * 序列化类
	 */
	protected static void writeField(final JSONObject jSONObject, final String name, final Object instance, final Field field) {
		// Null boxed numbers and booleans are written as 0 or false, while null strings, models
		// and lists become JSONObject.NULL, so each handled type always writes its key.
		try {
			/// 字段对象
			final Object value = field.get(instance);
			final Class<?> clazz = field.getType();
			
			/// 反射序列化
			switch (clazz.getName()) {
			
			case "int":
			case "byte":
			case "short":
			case "long":
			case "java.lang.Byte":
			case "java.lang.Short":
			case "java.lang.Integer":
			case "java.lang.Long":
				jSONObject.put(name, null == value ? 0 : value);
				break;
				
			case "float":
			case "double":
			case "java.lang.Float":
			case "java.lang.Double":
				jSONObject.put(name, null == value ? 0 : value);
				break;
				
			case "boolean":
			case "java.lang.Boolean":
				jSONObject.put(name, null == value ? false : value);
				break;
				
			case "java.lang.String":
				jSONObject.put(name, null == value ? JSONObject.NULL : value);
				break;

			// Types matched by no branch, such as a plain ArrayList or a Map, are skipped and
			// leave no key in the output.
			default:
				if (JsonModel.class.isAssignableFrom(clazz)) {
					jSONObject.put(name, null == value ? JSONObject.NULL : ((JsonModel)value).toJson());
				} else if (JsonList.class.equals(clazz)) {
					// The element class comes from the field's declared type argument, so a field
					// typed JsonList<Item> writes each element through Item's toJson.
					jSONObject.put(name, null == value ? JSONObject.NULL : ((JsonList) value).toJson(getListElementType(field)));
				} else if (JsonCollection.class.equals(clazz)) {
					jSONObject.put(name, null == value ? JSONObject.NULL : ((JsonCollection) value).toJson(getListElementType(field)));
				}
				break;
			}
		} catch (final Throwable t) {
			new StringBuilder("[#]<JSON>序列化对象: [#]").append(t);
		}
	}

	

	/**
	 * @param jSONObject
	 * @param name
	 * 反序列化类字段
	 */
	protected static void readField(final JSONObject jSONObject, final String name, final Object instance, final Field field) {
		try {
			
			final Class<?> clazz = field.getType();
			// Missing or unconvertible keys set numbers to the opt fallbacks (0 for integers, NaN
			// for floating point) and booleans to false; boxed fields receive the same values and
			// never null.
			switch (clazz.getName()) {

			case "int":
			case "byte":
			case "short":
			case "long":
				if (clazz == Byte.TYPE) {
					// Byte and short values are read as int and narrowed, so 300 stored into a
					// byte field becomes 44 (300 - 256).
					field.set(instance, (byte) jSONObject.optInt(name));
				} else if (clazz == Short.TYPE) {
					field.set(instance, (short) jSONObject.optInt(name));
				} else if (clazz == Integer.TYPE) {
					field.set(instance, jSONObject.optInt(name));
				} else if (clazz == Long.TYPE) {
					// optLong keeps values beyond the int range at their full width.
					field.set(instance, jSONObject.optLong(name));
				}
			break;
			
			case "java.lang.Byte":
			case "java.lang.Short":
			case "java.lang.Integer":
			case "java.lang.Long":
				if (clazz == Byte.class) {
					field.set(instance, (byte) jSONObject.optInt(name));
				} else if (clazz == Short.class) {
					field.set(instance, (short) jSONObject.optInt(name));
				} else if (clazz == Integer.class) {
					field.set(instance, jSONObject.optInt(name));
				} else if (clazz == Long.class) {
					field.set(instance, jSONObject.optLong(name));
				} 
			break;

			case "float":
			case "double":
				if (clazz == Float.TYPE) {
					field.set(instance, (float) jSONObject.optDouble(name));
				} else if (clazz == Double.TYPE) {
					field.set(instance, jSONObject.optDouble(name));
				} 
			break;
			
			case "java.lang.Float":
			case "java.lang.Double":
				if (clazz == Float.class ) {
					field.set(instance, (float) jSONObject.optDouble(name));
				} else if (clazz == Double.class ) {
					field.set(instance, jSONObject.optDouble(name));
				}
			break;
				
			case "boolean":
				field.set(instance, jSONObject.optBoolean(name));
				break;
				
			case "java.lang.Boolean":
				field.set(instance, jSONObject.optBoolean(name));
			break;
			
			case "java.lang.String":
				// An absent or JSON-null key leaves the string field as it was instead of storing
				// the text optString would return.
				if (!jSONObject.isNull(name)) {
					field.set(instance, jSONObject.optString(name));
				}
			break;
			
			default:
				if (JsonModel.class.isAssignableFrom(clazz)) {
					// newModel gives null when the key is absent or not an object, so the nested
					// field is overwritten with null; list fields behave the same way through
					// newList and newCollection.
					field.set(instance, newModel(jSONObject.optJSONObject(name), clazz));
				} else if (JsonList.class.equals(clazz)) {
					field.set(instance, newList(jSONObject.optJSONArray(name), getListElementType(field)));
				} else if (JsonCollection.class.equals(clazz)) {
					field.set(instance, newCollection(jSONObject.optJSONArray(name), getListElementType(field)));
				} 
			break;
			}
		} catch (final Throwable t) {
			new StringBuilder("[#]<JSON>反序列化对象: [#]").append(t);
		}
	}
	
	/**
	 * @param jSONArray
	 * @param array
	 * @param clazz 
	 * 序列化集合
	 */
	protected static void writeArray(final JSONArray jSONArray, final Collection array, final Class clazz) {
		// Boxed and string elements are put as they are; JsonModel elements are put as their
		// toJson result; elements of any other class, such as a nested list, are dropped.
		for (final Object value : array) {
			switch (clazz.getName()) {

			case "java.lang.Byte":
			case "java.lang.Short":
			case "java.lang.Integer":
			case "java.lang.Long":
				jSONArray.put(value);
				break;

			case "java.lang.Float":
			case "java.lang.Double":
				jSONArray.put(value);
				break;

			case "java.lang.Boolean":
				jSONArray.put(value);
				break;

			case "java.lang.String":
				jSONArray.put(value);
				break;

			default:
				if (JsonModel.class.isAssignableFrom(clazz)) {
					jSONArray.put(((JsonModel)value).toJson());
				} 
				break;
			}
		}
	}
	
	
	/**
	 * @param jSONArray
	 * @param collection
	 * @param clazz 
	 * 反向序列化集合
	 */
	protected static void readArray(final JSONArray jSONArray, final Collection collection, final Class clazz) {
		// Entries are read by index with opt accessors, so a wrong-typed entry becomes 0, NaN,
		// false or "" instead of failing, and a non-object entry in a model array adds null.
		for (int i = 0; i < jSONArray.length(); i++) {
			switch (clazz.getName()) {

			case "java.lang.Byte":
				collection.add((byte) jSONArray.optInt(i));
			break;
			
			case "java.lang.Short":
				collection.add((short) jSONArray.optInt(i));
			break;

			case "java.lang.Integer":
				collection.add(jSONArray.optInt(i));
				break;
			
			case "java.lang.Long":
				collection.add(jSONArray.optLong(i));
			break;

			case "java.lang.Float":
				collection.add((float)jSONArray.optDouble(i));
			break;
			
			case "java.lang.Double":
				collection.add(jSONArray.optDouble(i));
			break;

			case "java.lang.Boolean":
				collection.add(jSONArray.optBoolean(i));
			break;
			
			case "java.lang.String":
				collection.add(jSONArray.optString(i));
			break;

			default:
				if (JsonModel.class.isAssignableFrom(clazz)) {
					collection.add(newModel(jSONArray.optJSONObject(i), clazz));
				} 
				break;
			}
		}
	}
	
	
	/**
	 * @param field
	 * @return
	 * 获取集合中的对象类型
	 */
	protected static Class getListElementType(Field field) {
		// Needs a field declared with a concrete type argument such as JsonList<Item>; a raw or
		// wildcard declaration makes a cast throw, which the calling field method catches.
		ParameterizedType pt = (ParameterizedType) field.getGenericType();
		return (Class) pt.getActualTypeArguments()[0];
	}

	
	
	/**
	 * @param jSONObject
	 * @return
	 * 新建模型对象
	 */
	protected static JsonModel newModel(final JSONObject jSONObject, final Class clazz) {
		if (null == jSONObject) {
			return null;
		}
		
		try {
			// newInstance needs an accessible no-argument constructor; without one the exception
			// is caught and null is returned.
			final JsonModel model = (JsonModel) clazz.newInstance();
			model.fromJson(jSONObject);
			return model;
		} catch (final Throwable t) {
			new StringBuilder("[#]<JSON>新建对象: [#]").append(t);
			return null;
		}
	}
	
	/**
	 * @param jSONArray
	 * @return
	 * 提取列表
	 */
	protected static JsonList newList(final JSONArray jSONArray, final Class clazz) {
		if (null == jSONArray) {
			return null;
		}
		
		try {
			// The fresh list holds exactly the converted array entries; an exception from
			// readArray yields null instead of a partial list.
			final JsonList jsonList = new JsonList();
			jsonList.fillFromJson(jSONArray, clazz);
			return jsonList;
		} catch (final Throwable t) {
			new StringBuilder("[#]<JSON>新建列表: [#]").append(t);
			return null;
		}
	}
	
	/**
	 * @param jSONArray
	 * @return
	 * 提取集合
	 */
	protected static JsonCollection newCollection(final JSONArray jSONArray, final Class clazz) {
		if (null == jSONArray) {
			return null;
		}
		
		try {
			final JsonCollection collection = new JsonCollection();
			collection.fillFromJson(jSONArray, clazz);
			return collection;
		} catch (final Throwable t) {
			new StringBuilder("[#]<JSON>新建集合: [#]").append(t);
			return null;
		}
	}


}
