// Stand-in for the WeChat open SDK's "launch mini program" request: c is the program id,
// e the program type (0 = release).
package com.tencent.b.a.c.c_2;

public class a {
    public String c;
    public int e;
}
