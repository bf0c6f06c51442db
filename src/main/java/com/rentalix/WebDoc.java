package com.rentalix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class WebDoc extends AppCompatActivity {

    private FirebaseAnalytics analytics;

    private WebView webView;

    protected void onCreate(Bundle savedInstanceState) {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);

        // Получаем объект, содержащий данные
        Intent mIntent = this.getIntent();

        // The launching intent must carry extras with "URL" and "Title", since getExtras() returns
        // null when there are none.
        final Bundle extras = mIntent.getExtras();

        final String url = extras.getString("URL");
        final String title = extras.getString("Title");
        this.getSupportActionBar().hide();

        // Reuses the pay screen's layout, which must contain a WebView with id webView.
        this.setContentView(R.layout.activity_web_pay);
        this.webView = this.findViewById(R.id.webView);

        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The title reads "Loading..." on every step and becomes the passed title only at
                // 100; newProgress runs 0 to 100 and is scaled by 100 to the 0 to 10000 range
                // setProgress takes.
                WebDoc.this.setTitle("Loading...");
                WebDoc.this.setProgress(newProgress * 100);
                if (newProgress == 100) {
                    WebDoc.this.setTitle(title);
                }
            }

            @Override
            public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
                // Only one chooser can be pending: an earlier callback is first answered with
                // null, which cancels that request, before the new one is stored.
                if (WebDoc.this.filePathCallback != null) {
                    WebDoc.this.filePathCallback.onReceiveValue(null);
                    WebDoc.this.filePathCallback = null;
                }
                WebDoc.this.filePathCallback = filePathCallback;

                Intent intent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent = fileChooserParams.createIntent();
                }

                try {
                    // Request code 100 is the one onActivityResult matches to hand the picked
                    // files back.
                    startActivityForResult(intent, 100);
                } catch (final ActivityNotFoundException ignored) {
                    // With no picker app installed, the callback is dropped and false tells
                    // WebView the chooser was not shown.
                    WebDoc.this.filePathCallback = null;
                    return false;
                }

                return true;
            }
        });

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebDocClient());
        // Cache and history are cleared before the first load, so each opening starts with freshly
        // fetched content.
        this.webView.clearCache(true);
        this.webView.clearHistory();

        // The body is erkc's form-encoded login, so the license and password must be set before
        // this screen opens; postUrl sends it as a POST.
        byte[] post = erkc.getLoginQuery().getBytes();
        this.webView.postUrl(url, post);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        Bundle bund = new Bundle();
        bund.putString("my_message", "View-Doc");
        analytics.logEvent("viewdoc", bund);
    }

    /**
     * Every navigation is loaded by this WebView itself and true is returned; the Android 7
     * request form and the older string form check the same exit marker.
     */
    private class WebDocClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(
                final WebView view, final WebResourceRequest request) {
            if (request.getUrl().toString().contains("http://exitme")) {
                Intent intent = new Intent();
                final String params = request.getUrl().toString();
                intent.putExtra("name", params);
                WebDoc.this.setResult(999, intent);
                WebDoc.this.finish();
            } else {
                view.loadUrl(request.getUrl().toString());
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(
                final WebView view, final String url) {
            // below Android 7 only this form is called, so it looks for the exit link too
            if (url.contains("http://exitme")) {
                WebDoc.this.setResult(999, new Intent().putExtra("name", url));
                WebDoc.this.finish();
                return true;
            }
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen at once, with RESULT_CANCELED, instead of going back in web
        // history.
        this.finish();
    }

    // this gets called when any launched Activity finish()es
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // From Lollipop on, the array callback from onShowFileChooser is answered; older releases
        // use the single-URI callback with request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (requestCode == 100) {
                // With no pending callback nothing waits for this result, so it is ignored.
                if (this.filePathCallback == null) {
                    return;
                }
                // parseResult turns a cancelled result into null, telling the page no file was
                // chosen; the callback is then cleared so it is answered only once.
                final Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                this.filePathCallback.onReceiveValue(result);
                this.filePathCallback = null;
            }
        } else {
            if (requestCode == 1) {
                if (this.fileCallback == null) {
                    return;
                }

                Uri result = null;
                // Only an OK result carrying data yields a URI; anything else sends null.
                if (intent != null && resultCode == Activity.RESULT_OK)
                    result = intent.getData();

                this.fileCallback.onReceiveValue(result);
                this.fileCallback = null;
            }
        }
    }

    private ValueCallback<Uri> fileCallback;
    /**
     * Pending callback of the current file chooser; it is non-null only between onShowFileChooser
     * and its answer in onActivityResult.
     */
    public ValueCallback<Uri[]> filePathCallback;
}
