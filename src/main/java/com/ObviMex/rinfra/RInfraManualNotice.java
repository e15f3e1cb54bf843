/*
 * Shows a manual notice screen: onCreate reads the title, content URL and optional link button
 * from the Intent, sets up a WebView, and either wraps an image URL in generated HTML or loads the
 * URL directly. When the generated page loads, its body onload raises a JavaScript alert with the
 * title, and the WebChromeClient turns that alert into a native dialog. Confirming the dialog
 * shows a tooltip on the back button, which is dismissed after ten seconds. The back button, its
 * text and the system back key all go through onBackPressed, which sets a result for the caller
 * before closing, and finish removes any tooltip still anchored to the back button.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ObviMex.R;
import com.tomergoldst.tooltips.ToolTip;
import com.tomergoldst.tooltips.ToolTipsManager;

public class RInfraManualNotice extends Activity implements ToolTipsManager.TipListener {
    WebView mWebView;
    ImageButton imgButton;
    TextView text;
    /**
     * Shared between the alert's OK handler, which shows and later dismisses the tooltip, and
     * finish, which removes it on exit; it is created in onCreate before either of them can run.
     */
    ToolTipsManager toolTipsManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent  intent = getIntent();
        StringBuffer html = new StringBuffer(1024);
        String noti_title = "";
        String notiURL = "";
        String btn_url = "";
        String btn_name = "";

        setContentView(R.layout.rinfra_notice);

        toolTipsManager = new ToolTipsManager(this);

        // Each extra is kept only when non-empty, so absent or empty extras leave the field as ""
        // and later checks can use isEmpty without null tests.
        if (!TextUtils.isEmpty(intent.getStringExtra("notice_name"))) noti_title = intent.getStringExtra("notice_name");
        if (!TextUtils.isEmpty(intent.getStringExtra("noti_url"))) notiURL   =  intent.getStringExtra("noti_url");
        if (!TextUtils.isEmpty(intent.getStringExtra("btn_url")))  btn_url   =  intent.getStringExtra("btn_url");
        if (!TextUtils.isEmpty(intent.getStringExtra("btn_name"))) btn_name  =  getIntent().getStringExtra("btn_name");

        TextView title = findViewById(R.id.txtNoticeTitle);
        imgButton = findViewById(R.id.btn_back);
        imgButton.setMaxHeight(20);
        imgButton.setMaxWidth(10);
        imgButton.setScaleType(ImageView.ScaleType.FIT_XY);

        title.setText("       [ 수동알림 ]");
        imgButton.setImageResource(R.drawable.back_btn_youngdo);

        text = (TextView)findViewById(R.id.btn_back_text);
        text.setText("  클릭시 종료!");
        text.setVisibility(View.VISIBLE);
        text.setClickable(true);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            // Returning true tells the WebView the alert is handled here, so its own dialog is not
            // shown; the page stays blocked in alert() until result.confirm() runs in the OK
            // handler.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(RInfraManualNotice.this, AlertDialog.THEME_HOLO_LIGHT);

                // Dialog로 생성해서 알림 표시해 보는 모습니다.
                AlertDialog alertDialog = dialog.setTitle("   \uD83D\uDCE2   알림")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The page's pending alert is released first; the tooltip that
                                // follows points the user to the back button as the way to close
                                // the screen.
                                result.confirm();

                                ToolTip.Builder builder = new ToolTip.Builder(
                                        RInfraManualNotice.this,
                                        imgButton,
                                        (ViewGroup) findViewById(R.id.notice_top_layout),
                                        "클릭 시 종료 됩니다.",
                                        0);

                                builder.setAlign(0);
                                builder.setBackgroundColor(0);
                                builder.setGravity(0);

                                toolTipsManager.show(builder.build());

                                // Clears every tooltip after 10000 ms (ten seconds) even if the
                                // user has not touched it; finish also dismisses it if the screen
                                // closes first.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        toolTipsManager.dismissAll();
                                    }
                                }, 10000);

                            }
                        })
                        .setCancelable(false)
                        .create();

                // The dialog is not cancelable, so it closes through its OK button, and that is
                // the path that reaches result.confirm().
                alertDialog.show();
                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewClient());
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort   (true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setSupportZoom       (true);

        // With all four extras empty, the screen is closed through onBackPressed, so the caller
        // still receives the ManualNoticeClose result.
        if (noti_title.isEmpty() & notiURL.isEmpty() & btn_url.isEmpty() & btn_name.isEmpty()) {

            onBackPressed();
        }

        // html 페이지인하 url 페이지인지 구분을 위한 .png, .jpg, .jpeg, .bmp, .gif 확장자 구분.
        String extFile = ((notiURL.length()>5)? notiURL.substring(notiURL.length()-4 ) : "");

        // Starts the page with a viewport fixed to the device width and the Jua web font. Only the
        // image branch below loads this page, so the title alert appears only for image URLs.
        html.append("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1.0, minimum-scale=1, user-scalable=0\">")
                .append("<link rel=\"preconnect\" href=\"https://fonts.googleapis.com\">")
                .append("<link rel=\"preconnect\" href=\"https://fonts.gstatic.com\" crossorigin>")
                .append("<link href=\"https://fonts.googleapis.com/css2?family=Jua&display=swap\" rel=\"stylesheet\">")
                .append("</head>");

        // Without a title the body has no onload handler, so no alert dialog or tooltip appears.
        if (noti_title.isEmpty()) html.append("<body style=\"font-family: 'Jua', sans-serif;margin:0;padding:0;\">");
        else {html.append("<body onload=\"alert(");
            html.append("`").append(escapeAlertText(noti_title)).append("`");
            html.append(" )\" style=\"font-family: 'Jua', sans-serif;margin:0;padding:0;\">");}

        Log.d("bcwtest", "extension = " + extFile);

        // extFile is the last four characters of a URL longer than five. For example, "a/pic.png"
        // gives ".png", but "a/pic.jpeg" gives "jpeg" with no dot, which is why that case is
        // compared without one.
        if (extFile.equals(".png") || extFile.equals(".jpg") || extFile.equals("jpeg") || extFile.equals(".bmp") || extFile.equals(".gif")) {

            Log.d("bcwtest", "mWebView.loadDataWithBaseURL");

            // The URL is HTML-encoded before it goes into the src attribute, so quotes or angle
            // brackets in it cannot end the attribute early.
            html.append("<div style=\"width:100%\"><img src=\"")
                    .append(TextUtils.htmlEncode(notiURL)).append("\" width=\"100%\"></div>")
                    .append("</body></html>");

            Log.d("bcwtest", "html = " + html.toString());
            // The page links only absolute URLs (the fonts and the image), so no base URL is
            // given.
            mWebView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);

        } else {

            Log.d("bcwtest", "mWebView.loadUrl");

            html.append("</body></html>");
            // Non-image URLs are loaded directly; the generated html, including the title alert,
            // is not used on this path.
            mWebView.loadUrl(notiURL);
        }

        Button gotoURLButton = (Button) findViewById(R.id.goto_url);
        gotoURLButton.setTextColor(Color.BLUE);

        if (btn_name.isEmpty() == false && btn_url.length() > 4 && (btn_url.startsWith("http") || btn_url.startsWith("https"))) {

            gotoURLButton.setText(btn_name);
            gotoURLButton.setVisibility(View.VISIBLE);
            // Copied into a final local so the anonymous listener can capture it.
            final String buttonURL = btn_url;
            gotoURLButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    // Opens the URL in whatever app handles ACTION_VIEW, not in this WebView.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buttonURL));
                    startActivity(intent);
                }
            });

        } else gotoURLButton.setVisibility(View.GONE);

        findViewById(R.id.btn_back_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
    }

    // 알림 제목을 JS 템플릿 문자열과 HTML 속성 안에 안전하게 넣기 위한 이스케이프.
    private static String escapeAlertText(String value) {
        // Backslash is escaped first so the backslashes added for ` and $ are not doubled. & is
        // escaped before the other entities so &lt; and the rest are not re-escaped. Example:
        // a`b"c becomes a\`b&quot;c.
        return value.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$")
                .replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Required by TipListener; nothing is done when a tooltip closes.
     */
    @Override
    public void onTipDismissed(View view, int anchorViewId, boolean byUser) {

    }

    @Override
    public void finish() {
        // imgButton is set in onCreate, so the null check covers a finish that happens before that
        // point.
        if (imgButton != null) {
            toolTipsManager.findAndDismiss(imgButton);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {

        // The result is set before super.onBackPressed finishes the activity, so the calling
        // activity receives returnData "ManualNoticeClose".
        Intent intent = new Intent(RInfraManualNotice.this, RInfraSiteList.class);
        intent.putExtra("returnData", "ManualNoticeClose");
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

}
