// Stand-in for the Unicom push SDK's client callback interface.
package com.unicom.push.shell;

import org.json.JSONObject;

public interface ReceiveEvent {
    void onConnectSuccess();
    void onConnectError(int errorCode, String msg);
    void onReceive(JSONObject json);
    void onError(int errorMsg);
    void onUpdateAvailable(String url, String md5);
    void onReceiveAppSetting(JSONObject jsonObject);
}
