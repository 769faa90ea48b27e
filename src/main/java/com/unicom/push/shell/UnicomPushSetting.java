package com.unicom.push.shell;

/**
 * <P>
 * UnicomPushSetting
 * </P>
 * <P>
 * 推送SDK的配置
 * </P>
 */
public class UnicomPushSetting {

    /**
     * 通知的小图标
     */
	public static int NOTIFICATION_SMALL_ICON;
	
	/**
	 * 设置通知的小图标
	 * 
	 * @param iconResource
	 *            资源id
	 */
	public static void setSmallIcon(int iconResource) {
		NOTIFICATION_SMALL_ICON = iconResource;
	}
}
