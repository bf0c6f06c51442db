/*
 * Opens a fixed online payment page in a WebView, posting the stored login form plus the payer
 * account taken from the "QR_xml" extra. The extra is parsed as "|"-separated key=value pairs, and
 * only the "persAcc" value is sent, URL-encoded, as the "dop" field. All links stay inside the
 * WebView, back closes the screen, and FLAG_SECURE keeps the content out of screen captures.
 */
package com.rentalix;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class WebPay extends AppCompatActivity {

    private FirebaseAnalytics analytics;

    private WebView webView;

    protected void onCreate(Bundle savedInstanceState) {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);

        // The launching intent must carry the "QR_xml" extra; the split below needs a non-null
        // string.
        String finalData = getIntent().getExtras().getString("QR_xml");

        final HashMap<String, String> map = new HashMap<>();
        // The pipe is escaped because split takes a regex. Example: "Name=X|persAcc=123" maps
        // persAcc to "123". Items without "=" are skipped, the limit of 2 keeps later "=" in the
        // value ("a=b=c" gives a to "b=c"), and a duplicate key keeps its last value.
        final String[] items = finalData.split("\\|");
        for (String item : items) {
            final String[] pair = item.split("=", 2);
            if (pair.length == 2) {
                map.put(pair[0], pair[1]);
            }
        }

        this.getSupportActionBar().hide();

        this.setContentView(R.layout.activity_web_pay);
        this.webView = this.findViewById(R.id.webView);

        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                WebPay.this.setTitle("Loading...");
                // The progress is scaled to setProgress's 0 to 10000 range, and the title returns
                // to the app name at 100.
                WebPay.this.setProgress(newProgress * 100);
                if (newProgress == 100) {
                    WebPay.this.setTitle(R.string.app_name);
                }
            }
        });

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebPayClient());
        this.webView.clearCache(true);
        this.webView.clearHistory();

        // The account is appended after erkc's login fields; Uri.encode escapes characters such as
        // "&" that would otherwise start a new form field.
        byte[] post = (erkc.getLoginQuery() + "&dop=" + Uri.encode(map.get("persAcc"))).getBytes();
        this.webView.postUrl("https://billing.example/privat/pay-online-mobil.php", post);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        Bundle bund = new Bundle();
        bund.putString("my_message", "View-Pay");
        analytics.logEvent("viewpay", bund);
    }

    /**
     * Every navigation is loaded by this WebView itself; unlike WebDoc there is no exit address,
     * so only back leaves the page.
     */
    private class WebPayClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(
                final WebView view, final WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(
                final WebView view, final String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }
}
