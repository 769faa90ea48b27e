/*
 * Base receiver that turns push broadcasts into two callbacks for a subclass. onReceive parses the
 * message_info JSON through ShellReflect into a UnipushInfo and keeps it only when the message is
 * for this app's key. It then branches on the action. A message broadcast delivers the
 * Base64-decoded body of custom messages to onMessage. A feedback broadcast of the custom type
 * delivers the parsed intentExtra parameters to onCustomBehavior. Connection broadcasts produce no
 * callback.
 */
package com.unicom.push.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.unicom.push.shell.model.UnicomMessage;
import com.unicom.push.shell.model.UnipushInfo;
import com.unicom.push.shell.utils.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WotuiBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_ON_MESSAGE = "com.unicom.android.pushservice.action.MESSAGE";
    public static final String ACTION_ON_FEEDBACK = "com.unicom.android.pushservice.action.FEEDBACK";
    public static final String ACTION_ON_CONNECTION = "com.unicom.android.pushservice.action.CONNECTION";
    public static final String EXTRA_MESSAGE_INFO = "message_info";
    public static final String EXTRA_TYPE = "extra_type";

    public static final int VALUE_RECEIVED = 1;
    public static final int VALUE_CLICKED = 2;
    public static final int VALUE_DELETED = 3;
    public static final int VALUE_CONNECT_SUCCESS = 4;
    public static final int VALUE_CONNECT_ERROE = 5;
    /**
     * 自定义行为
     */
    public static final int VALUE_CUSTOM = 6;

    private static final String INTENT_EXTRA = "intentExtra";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Parsed for every action. It is null when the extra is empty, is not valid JSON, or
        // carries another app key.
        UnipushInfo unicomMsg = generateUnicomMsg(context, intent.getStringExtra(EXTRA_MESSAGE_INFO));
        // Defaults to 0 when absent, which matches no case below.
        int type = intent.getIntExtra(EXTRA_TYPE, 0);
        if (ACTION_ON_MESSAGE.equals(action)) {

            // Only custom messages are delivered, and only when their Base64 description decodes
            // to at least one byte.
            if (isCustomMsg(unicomMsg)) {
                byte[] customMsg = getCustomMessage(unicomMsg);
                if (customMsg != null && customMsg.length != 0) {
                    onMessage(context, unicomMsg.getPushId(), customMsg);
                }
            }

        } else if (ACTION_ON_FEEDBACK.equals(action)) {
            if (unicomMsg == null) {
                return;
            }
            long pushId = unicomMsg.getPushId();
            // Only VALUE_CUSTOM reaches a callback; the other feedback types are ignored.
            switch (type) {
                case VALUE_CLICKED:
                    break;

                case VALUE_DELETED:
                    break;

                case VALUE_RECEIVED:
                    break;
                case VALUE_CUSTOM:
                    JSONObject params = getCustomParams(unicomMsg);
                    // params is null when the intentExtra entry is empty or does not parse as a
                    // JSON object.
                    onCustomBehavior(context, pushId, params);
                    break;

                default:
                    break;
            }
        } else if (ACTION_ON_CONNECTION.equals(action)) {
            // Connection results are received but trigger no callback.
            switch (type) {
                case VALUE_CONNECT_SUCCESS:
                    break;

                case VALUE_CONNECT_ERROE:
                    break;

                default:
                    break;
            }
        }
    }

    private UnipushInfo generateUnicomMsg(Context context, String msgStr) {
        if (!TextUtils.isEmpty(msgStr)) {
            UnicomMessage msg = new UnicomMessage();
            try {
                JSONObject json = new JSONObject(msgStr);
                // The isWrite flag is set to false in the JSON before conversion.
                json.put("isWrite", false);
                /**
                 * 转化MSG
                 */
                ShellReflect.convert(context, json, msg);
                
                // Messages whose app key differs from this app's key are dropped by returning
                // null.
                if (!ShellReflect.getCurrentAppKey(context).equals(msg.getAppkey())) {
                    return null;
                } else {
                    return msg.getPushInfo();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private JSONObject getCustomParams(UnipushInfo unicomMsg) {
        if (unicomMsg != null) {
            String desc = unicomMsg.getExt().get(INTENT_EXTRA);
            if (!TextUtils.isEmpty(desc)) {
                try {
                    // Strips the first and last characters before parsing, so for example
                    // [{"k":1}] becomes {"k":1}.
                    JSONObject json = new JSONObject(desc.substring(1, desc.length() - 1));
                    return json;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private byte[] getCustomMessage(UnipushInfo unicomMsg) {
        if (unicomMsg != null) {
            String desc = unicomMsg.getDesc();
            if (!TextUtils.isEmpty(desc)) {
                try {
                    // A decode failure is printed and yields null, so onMessage is not called.
                    byte[] msg = Base64.decode(desc);
                    return msg;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    private boolean isCustomMsg(UnipushInfo unicomMsg) {

        // Custom messages are those whose ext map has type equal to the string "1".
        return unicomMsg != null && "1".equals(unicomMsg.getExt().get("type"));

    }

    /**
     * 自定义消息的回调
     * @param context
     * @param pushId  被点击的推送消息
     * @param params  Intent 携带的参数
     */
    public abstract void onCustomBehavior(Context context, long pushId, JSONObject params);

    /**
     * 拿到透传消息的内容
     *
     * @param context
     * @param pushId
     * @param message
     */
    public abstract void onMessage(Context context, long pushId, byte[] message);
}
