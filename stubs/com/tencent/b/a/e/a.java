// Stand-in for the WeChat open SDK's API object (obfuscated name as the app calls it).
// a(req) would open a WeChat mini program; without WeChat it only keeps the last request.
package com.tencent.b.a.e;

public class a {
    public final String appId;
    public com.tencent.b.a.c.c_2.a lastRequest;

    a(String appId) {
        this.appId = appId;
    }

    public boolean a(com.tencent.b.a.c.c_2.a req) {
        lastRequest = req;
        return true;
    }
}
