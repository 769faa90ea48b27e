/*
 * Shows a web page in a WebView under a title bar with a back button, taking the address from the
 * launching intent; two known addresses get fixed titles and any other is labelled as feedback.
 */
package com.tallarex.ssknife.ad.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallarex.ssknife.noise.R;

public class ProtocolWebviewActivity extends Activity {
    private WebView webView;
    private ImageView backIcon;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_protocol);
        backIcon = (ImageView) findViewById(R.id.ic_back);
        titleView = (TextView) findViewById(R.id.txt_title);
        webView = (WebView)findViewById(R.id.webview);
        Intent intent = getIntent();
        // Callers must supply a String extra under "url", since equals is called on it directly
        // below.
        String url = intent.getStringExtra("url");

        // Match is exact, so a trailing slash or https scheme falls through to the feedback title.
        if (url.equals("http://t.appsite.example/member-notice.html")) {
            titleView.setText("隐私政策");
        } else if (url.equals("http://t.appsite.example/user-notice.html")) {
            titleView.setText("用户协议");
        } else {
            titleView.setText("意见反馈");
        }

        // A plain WebViewClient keeps clicked links loading inside this WebView instead of an
        // external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        //返回
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
