/*
 * Message model rebuilt from text of the form UnicomMessage(key:value ... UnipushInfo(...)).
 * generator reads the header fields, cuts out the UnipushInfo section, and getPushInfo(String)
 * parses that section into the lazily created pushInfo. The ext entry is handled separately.
 * getExtValue cuts out the brace-balanced block after ext:, and convertStrToExtMap splits it into
 * key=value pairs separated by ", ". getJSONValue keeps nested {...} values whole while the pairs
 * are split.
 */
package com.unicom.push.shell.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UnicomMessage extends BasicInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private int messageid = 0;
	/**
	 * 消息的publish时间
	 */
	private long received;

	/**
	 * appkey
	 */
	private String appkey;
	/**
	 * 渠道 
	 */
	private String channelId;
	/**
	 * 延迟推送的时间
	 */
	private long delay;
	
	/**
	 *消息推送的标准内容 
	 */
	private UnipushInfo pushInfo;
	/**
	 * sdk版本
	 */
	private int sdkVersion;
	
	public UnicomMessage() { }
	
	public UnicomMessage(String bootstrapStr) {
		super(bootstrapStr);
	}

	@Override
	protected void generator(String bootstrapStr) {
		// Text that does not start with UnicomMessage leaves every field at its current value.
		if (!TextUtils.isEmpty(bootstrapStr) && bootstrapStr.startsWith("UnicomMessage")) {
			String sValue = getValue(bootstrapStr, "messageid");
			if (sValue != null) {
				setMessageId(Integer.valueOf(sValue));
			}
			sValue = getValue(bootstrapStr, "sdkVersion");
			if (sValue != null) {
				setSdkVersion(Integer.valueOf(sValue));
			}
			sValue = getValue(bootstrapStr, "received");
			if (sValue != null) {
				setReceived(Long.valueOf(sValue));
			}
			sValue = getValue(bootstrapStr, "appkey");
			if (sValue != null) {
				setAppkey(sValue);
			}
			sValue = getValue(bootstrapStr, "channelId");				
			if (sValue != null) {
				setChannelId(sValue);
			}
			sValue = getValue(bootstrapStr, "delay");				
			if (sValue != null) {
				setDelay(Long.valueOf(sValue));
			}
			// The push-info section runs from UnipushInfo( to the first ')' after it, inclusive.
			int startIndex = bootstrapStr.indexOf("UnipushInfo(");
			setPushInfo(bootstrapStr.substring(startIndex, bootstrapStr.indexOf(")", startIndex) + 1));
		}
	}
	
	private UnipushInfo getPushInfo(String str) {
		if (!TextUtils.isEmpty(str) && str.startsWith("UnipushInfo")) {
			// Fills the lazily created pushInfo, so parsed values land on this message's own
			// object.
			UnipushInfo pushInfo = getPushInfo();
			String sValue = getValue(str, "pushId");
			if (sValue != null) {
				pushInfo.setPushId(Long.valueOf(sValue));
			}
			
			sValue = getValue(str, "displayType");
			if (sValue != null) {
				pushInfo.setDisplayType(new Byte(sValue));
			}
			
			sValue = getValue(str, "pushType");
			if (sValue != null) {
				pushInfo.setPushType(new Byte(sValue));
			}
			
			sValue = getValue(str, "title");
			// String fields skip the literal text null as well as absent keys. Numeric fields are
			// parsed without that check.
			if (sValue != null && !"null".equals(sValue)) {
				pushInfo.setTitle(sValue);
			}
			
			sValue = getValue(str, "desc");
			if (sValue != null && !"null".equals(sValue)) {
				pushInfo.setDesc(sValue);
			}
			
			sValue = getValue(str, "packageName");
			if (sValue != null && !"null".equals(sValue)) {
				pushInfo.setPackageName(sValue);
			}
			
			sValue = getValue(str, "versionCode");
			if (sValue != null && !"null".equals(sValue)) {
				pushInfo.setVersionCode(sValue);
			}
			
			sValue = getValue(str, "versionName");
			if (sValue != null && !"null".equals(sValue)) {
				pushInfo.setVersionName(sValue);
			}
			
			sValue = getValue(str, "resSize");
			if (sValue != null && !"null".equals(sValue)) {
				pushInfo.setResSize(sValue);
			}
			
			sValue = getValue(str, "name");
			if (sValue != null && !"null".equals(sValue)) {
				pushInfo.setName(sValue);
			}
			
			sValue = getValue(str, "iconUrl");
			if (sValue != null && !"null".equals(sValue)) {
				pushInfo.setIconUrl(sValue);
			}
			
			sValue = getValue(str, "resType");
			if (sValue != null && !"null".equals(sValue)) {
				pushInfo.setResType(sValue);
			}
			
			sValue = getValue(str, "linkId");
			if (sValue != null) {
				pushInfo.setLinkId(Long.valueOf(sValue));
			}
			
			sValue = getValue(str, "downloadUrl");
			if (sValue != null && !"null".equals(sValue)) {
				pushInfo.setDownloadUrl(sValue);
			}
			
			sValue = getValue(str, "pushUrl");
			if (sValue != null && !"null".equals(sValue)) {
				pushInfo.setPushUrl(sValue);
			}
			
			sValue = getValue(str, "showType");
			if (sValue != null) {
				pushInfo.setShowType(new Byte(sValue));
			}
			
			sValue = getValue(str, "downloadControl");
			if (sValue != null) {
				pushInfo.setDownloadControl(new Byte(sValue));
			}
			
			String mapstr = getExtValue(str, "ext");
			if (mapstr != null && !"null".equals(mapstr)) {
				pushInfo.setExt(convertStrToExtMap(mapstr));
			}
			return pushInfo;
		}
		
		return null;
	}	


	public int getMessageId() {
		return messageid;
	}
	public void setMessageId(int messageid) {
		this.messageid = messageid;
	}

	/**
	 * Returns -1 when no push info has been set.
	 */
	public long getPushid() {
		if (pushInfo == null) {
			return -1;
		}
		return pushInfo.getPushId();
	}


	public int getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(int sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public long getReceived() {
		return received;
	}

	public void setReceived(long received) {
		this.received = received;
	}

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	
	public long getDelay() {
		return delay;
	}
	
	public void setDelay(long delay) {
		this.delay = delay;
	}
	

	/**
	 * Adds to the current delay instead of replacing it.
	 */
	public void addDelay(long delay) {
		this.delay = getDelay() + delay;
	}
	
	/**
	 * Created on first access, so this getter does not return null.
	 */
	public UnipushInfo getPushInfo() {
		if (pushInfo == null) {
			pushInfo = new UnipushInfo();
		}
		return pushInfo;
	}

	public void setPushInfo(UnipushInfo pushInfo) {
		this.pushInfo = pushInfo;
	}

	public void setPushInfo(String str) {
		this.pushInfo = getPushInfo(str);
	}

	
	public String toString() {
		return "UnicomMessage("
			 + "messageid:" + messageid + "; "
			 + "sdkVersion:" + sdkVersion + "; "
			 + "received:" + received + "; "
			 + "appkey:" + appkey + "; "
			 + "channelId:" + channelId + "; "
			 + "delay:" + delay + "; "
			 + "pushInfo:" + pushInfo.toString()
			 + ")";
	}
	
	private String getExtValue(String str, String key) {
		// The scan works on the text from the first occurrence of key: onward.
		byte[] bstr = str.substring(str.indexOf(key+":")).getBytes();

		// This index points at the character just after key:, and the loop starts one past it. For
		// example, with ext:{a=1} the start is 4, and the '}' at 8 closes at depth 0, giving an
		// end of 9 and the result {a=1}.
		int startIndex = key.length()+1;
		int endIndex = startIndex;
		int length = bstr.length;
		boolean isInString = false;
		int nestOfHash = 0;
	
		// 扫描到与起始 '{' 匹配的 '}' 为止
		for (int i = startIndex+1; i< length; i++) {
			byte b = bstr[i];
			// A backslash skips the next byte, so an escaped quote or brace is not counted.
			if ('\\' == b) {
				i++;
			} else if (!isInString && '\"' == b) {
				isInString = !isInString;
			} else if (!isInString && '{' == b) {
				nestOfHash ++;
			} else if (!isInString && '}' == b) {
				// Only a '}' at depth 0 ends the block; inner ones just lower the depth.
				if (nestOfHash == 0) {
					endIndex = i + 1;
					break;
				}
				nestOfHash --;
			} else {
				endIndex = i;
			}
		}

		// Offsets are byte positions in the default charset, and the same charset decodes the
		// result.
		return new String(bstr, startIndex, endIndex - startIndex);
	}
	

	private Map<String, String> convertStrToExtMap(String str) {
		str = str.trim();
		// Drops the outer braces, so for example {type=1, intentExtra=x} becomes type=1,
		// intentExtra=x.
		str = str.substring(1, str.length()-1);
		int offset = 0;
		Map<String, String> map = new HashMap<String, String>();
		
		if (!TextUtils.isEmpty(str)) {
			do {
				try {
					// Any parse error ends the loop and keeps the pairs read so far.
					map.put(getNextKey(str, offset), getNextValue(str, offset));
					offset = getNextOffset(str, offset);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			} while (offset != -1);
		}
		
		return map;
	}

	private String getNextKey(String str, int offset) {
		// The key is the trimmed text from offset to the next '='.
		return str.substring(offset, str.indexOf("=", offset)).trim();
	}


	private String getNextValue(String str, int offset) {
		int startIndex = str.indexOf("=", offset) + 1;
		
		// A value that begins with '{' is taken up to its matching brace. Any other value ends at
		// the next ", " or at the end of the text.
		if ('{' == str.charAt(startIndex) ) {
			return getJSONValue(str, startIndex);
		} else {
			int endIndex = str.indexOf(", ", startIndex);
			return (endIndex == -1 ? str.substring(startIndex) : str.substring(startIndex, endIndex)).trim();
		}
	}

	/**
	 * Returns the start of the next key, just past the next ", ", or -1 when none remains. In
	 * type=1, intentExtra=x from offset 0, the '=' is at 4 and the ", " at 6, so 8 is returned.
	 * From 8 no separator follows, so the result is -1.
	 */
	private int getNextOffset(String str, int offset) {
		int index = str.indexOf("=",offset);
		int startIndex = index + 1;
		
		if ('{' == str.charAt(startIndex) ) {
			offset += (getJSONValue(str, startIndex).length() - 1);
		} else {
			offset = index;
		}
		
		offset++;
		
		int endIndex = str.indexOf(", ", offset);
		return endIndex == -1 ? -1 : endIndex + 2;
	}
	private String getJSONValue(String str, int startIndex) {
		int endIndex = 0;
		boolean isInString = false;
		int nestOfHash = 0;
		byte[] bstr = str.substring(startIndex).getBytes();
		int length = bstr.length;
		// Index 0 is the opening brace, so the scan starts at 1 with depth 0, and the result
		// includes both braces. For example, {a={b=1}}, x gives {a={b=1}}.
		for (int i = 1; i< length; i++) {
			byte b = bstr[i];
			if ('\\' == b) {
				i++;
			} else if ('\"' == b) {
				isInString = !isInString;
			} else if (!isInString && '{' == b) {
				nestOfHash ++;
			} else if (!isInString && '}' == b) {
				if (nestOfHash == 0) {
					endIndex = i + 1;
					break;
				}
				nestOfHash --;
			} else {
				endIndex = i;
			}
		}

		return new String(bstr, 0, endIndex);
	}
}
