/*
 * Base for models rebuilt from text of the form Name(key:value,...). The string constructor hands
 * the text to the subclass's generator, which pulls out fields with getValue.
 */
package com.unicom.push.shell.model;

public abstract class BasicInfo {

	public BasicInfo() {
		
	}
	
	public BasicInfo(String bootstrapStr) {
		generator(bootstrapStr);
	}
	
	protected abstract void generator(String bootstrapStr);
	
	protected String getValue(String str, String key) {
		return getValue(str, key, ",");
	}
	/**
	 * The value runs from after "key:" to the next separator, or to the next ')' when no separator
	 * follows. For example, getValue("A(x:1,y:2)", "y") gives "2". The key is matched as a plain
	 * substring, and null is returned when it is absent.
	 */
	private String getValue(String str, String key, String splitChar) {
		String value = null;
		
		int startIndex = str.indexOf(key+":");
		if (startIndex > -1) {
			startIndex = startIndex + key.length()+1;
			int endIndex = getEndPosition(str, startIndex, splitChar);
			if (endIndex > -1) {
			    value = str.substring(startIndex, endIndex);
			}
			
		}
		
		return value;
	}
	private int getEndPosition(String str, int startIndex, String splitChar) {
		int endIndex = str.indexOf(splitChar, startIndex);
		return endIndex == -1 ? str.indexOf(")", startIndex) : endIndex;
	}

}
