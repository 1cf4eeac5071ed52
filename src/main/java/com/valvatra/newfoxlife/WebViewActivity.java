package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvatra.newfoxlife.baseActivity.BaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

/**
 * 网页：shows the page whose full address comes in the String extra "url" (adverts and links).
 * Links inside the page open in the same view.
 */
public class WebViewActivity extends BaseActivity
{
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.circle_detail_webview_activity);

		String url = getIntent().getStringExtra("url");

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}
}
