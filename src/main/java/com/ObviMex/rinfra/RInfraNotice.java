/*
 * Shows a notice from the URL in the Intent: an image URL is wrapped in a full-width HTML page,
 * and any other URL is loaded directly into the WebView. An optional button opens a second URL in
 * an external app, and the back button closes the screen.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.ObviMex.R;

public class RInfraNotice extends Activity {
	
	private WebView mWebView;

	public WebView getmWebView() {
		return mWebView;
	}

	public void setmWebView(WebView mWebView) {
		this.mWebView = mWebView;
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.rinfra_notice);

        String notiURL = getIntent().getStringExtra("noti_url");
		String btn_url =  getIntent().getStringExtra("btn_url");
		String btn_name = getIntent().getStringExtra("btn_name");

		mWebView = (WebView) findViewById(R.id.webview);  

		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.clearCache(true);
		mWebView.clearHistory();

		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort   (true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false);
		mWebView.getSettings().setSupportZoom       (true);

		// html 페이지인하 url 페이지인지 구분을 위한 .png, .jpg, .bmp, .gif 확장자 구분.
		String extFile = ((notiURL.length()>5)? notiURL.substring(notiURL.length()-4 ) : "");

		Log.d("bcwtest", "extension = " + extFile);

		// extFile holds the last four characters of a URL longer than five; for example,
		// "a/pic.gif" gives ".gif" and takes the generated-page path.
		if (extFile.equals(".png") || extFile.equals(".jpg") || extFile.equals(".bmp") || extFile.equals(".gif")) {

			Log.d("bcwtest", "mWebView.loadDataWithBaseURL");
			// The URL is HTML-encoded inside the src attribute, and the body has no margin or
			// padding, so the image spans the full width.
			mWebView.loadDataWithBaseURL(null, "<html><head></head><body style='margin:0;padding:0'><img src=\"" + TextUtils.htmlEncode(notiURL) + "\" width=\"100%\"></body></html>", "text/html", "UTF-8", null);

		} else {

			Log.d("bcwtest", "mWebView.loadUrl");
			mWebView.loadUrl(notiURL);
		}

		Button gotoURLButton = (Button) findViewById(R.id.goto_url);
		// Either extra may be absent, hence the null checks; the button shows only for a non-empty
		// label and a URL longer than four characters that starts with "http".
		if(btn_url != null && btn_name != null && btn_name.isEmpty() == false && btn_url.length() > 4 && (btn_url.startsWith("http") || btn_url.startsWith("https"))) {
			gotoURLButton.setText(btn_name);
			gotoURLButton.setVisibility(View.VISIBLE);
			gotoURLButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// btn_url is never reassigned, so the anonymous listener can capture it
					// directly.
					Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(btn_url));
					startActivity(intent);
				}
			});
		} else gotoURLButton.setVisibility(View.GONE);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Closes through the default back handling; unlike RInfraManualNotice, no result
				// is set for the caller.
				onBackPressed();
			}
		});
    }
}
