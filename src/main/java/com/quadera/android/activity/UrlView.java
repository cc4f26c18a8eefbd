/*
 * Shows a web page in a WebView, reading its address through two intent extras: the first extra
 * names a second extra, which holds the address. The screen closes at once when either value is
 * missing.
 */
package com.quadera.android.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;

/**
 * Shows a web page inside the app. "url_web_view_value" names the extra that carries the address
 * ("url_custom" for any address).
 */
public class UrlView extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_url_view);
		setToolbar((Toolbar) findViewById(R.id.toolbar));
		enableHomeAsUp();
		WebView webView = (WebView) findViewById(R.id.webView);
		// Links inside the page stay in this view.
		webView.setWebViewClient(new WebViewClient());
		// This extra holds only the name of the extra to read. For example, if it is "url_custom",
		// the address is read from the "url_custom" extra.
		String key = getIntent().getStringExtra("url_web_view_value");
		String url = key == null ? null : getIntent().getStringExtra(key);
		// A missing key or a missing address ends the screen before anything is loaded.
		if (url == null) {
			finish();
			return;
		}
		// The title is the raw address, since no page title is known yet.
		setTitle(url);
		webView.loadUrl(url);
	}

}
