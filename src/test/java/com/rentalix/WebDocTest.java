/*
 * Robolectric tests of the web screens and the QR screen: WebDoc and WebPay post the logged-in
 * account's credentials to their page, WebDoc shows loading progress in its title, loads links in
 * its own WebView and hands file-chooser results back to the page, and ViewQRCode draws the
 * payment text as a QR code and opens WebPay with it. Two custom shadows fill gaps in Robolectric:
 * PostingWebView records the address and body given to postUrl, and ChromiumFileChooser supplies
 * parseResult. The tests then call the WebView's clients directly, as the browser engine would.
 */
package com.rentalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

@Config(shadows = {WebDocTest.PostingWebView.class, WebDocTest.ChromiumFileChooser.class})
public class WebDocTest extends AppTest {
    // Its persAcc field, 1001, is what WebPay must post as dop; the text is 73 characters, and the
    // last test repeats it 50 times to get a text too long to encode.
    static final String QR = "ST00012|Name=RKC|PersonalAcc=40702810000000000001|Sum=152040|persAcc=1001";

    /** Records what a page posts, which Robolectric's WebView leaves out. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String url;
        String body;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            // new String(byte[]) decodes with the platform default charset, which is enough for
            // the ASCII form bodies these tests compare.
            this.body = new String(postData);
        }
    }

    /** The WebView host's reading of a file chooser's result, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChromiumFileChooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Gives one URI, taken from the intent's data, only for RESULT_OK with a non-null
            // intent; a cancelled pick or a missing intent gives null.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    // Imitates a tap on a link: the screen's WebViewClient receives a main-frame GET request with
    // a user gesture and decides whether to load it.
    static void followLink(Activity page, String url) {
        WebView view = page.findViewById(R.id.webView);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    private static Intent page(Class<?> screen, String key, String value) {
        // The launch intent names the screen by class name within the app's package and carries
        // one string extra; callers can chain more extras onto it.
        return new Intent().setClassName("com.rentalix", screen.getName()).putExtra(key, value);
    }

    @Test
    public void webDocPostsTheAccountAndShowsTitleOnceLoaded() {
        login("1001", "secret");
        WebDoc doc = open(WebDoc.class, page(WebDoc.class, "URL", "http://localhost:18080/doc.php?id=1").putExtra("Title", "Договор"));
        WebView view = doc.findViewById(R.id.webView);
        // Shadow.extract returns the PostingWebView registered above, which holds what the screen
        // posted during setup.
        PostingWebView posted = Shadow.extract(view);
        assertEquals("http://localhost:18080/doc.php?id=1", posted.url);
        // The form posts the account, the password and cmdweblogin=1, in that order.
        assertEquals("lic=1001&password=secret&cmdweblogin=1", posted.body);
        // Below 100 percent the title reads Loading...; at 100 percent the Title extra replaces
        // it, and the action bar stays hidden.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals("Loading...", doc.getTitle().toString());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals("Договор", doc.getTitle().toString());
        assertTrue(!doc.getSupportActionBar().isShowing());

        // A link to another page on the same server loads in the same WebView, and the screen
        // stays open.
        followLink(doc, "http://localhost:18080/doc.php?id=2");
        assertEquals("http://localhost:18080/doc.php?id=2", shadowOf(view).getLastLoadedUrl());
        assertTrue(!doc.isFinishing());
    }

    @Test
    public void webDocFileChooserHandsThePickedFileBack() {
        WebDoc doc = open(WebDoc.class, page(WebDoc.class, "URL", "http://localhost:18080/add.php").putExtra("Title", "Добавить адрес"));
        WebView view = doc.findViewById(R.id.webView);
        // A one-slot array lets the lambda store the URIs it receives, because a lambda can
        // capture only effectively final locals.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
        // When the engine asks for a file chooser, the screen starts the params' intent for a
        // result with request code 100.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        ShadowActivity.IntentForResult chooser = shadowOf(doc).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        Uri photo = Uri.parse("content://media/photo/7");
        // Robolectric delivers the result to the screen's onActivityResult, which uses
        // parseResult, so the callback receives exactly the picked URI.
        shadowOf(doc).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, picked[0]);
    }

    @Test
    public void webPayPostsThePersonalAccountOfTheQrText() {
        login("1001", "secret");
        WebPay pay = open(WebPay.class, page(WebPay.class, "QR_xml", QR));
        PostingWebView posted = Shadow.extract(pay.findViewById(R.id.webView));
        // WebPay posts over HTTPS, unlike the local document page, and adds dop=1001 taken from
        // the QR text's persAcc field.
        assertTrue(posted.url.startsWith("https://"));
        assertEquals("lic=1001&password=secret&cmdweblogin=1&dop=1001", posted.body);
    }

    @Test
    public void qrScreenShowsTheQrCodeAndOpensPayment() throws Exception {
        ViewQRCode screen = open(ViewQRCode.class, page(ViewQRCode.class, "QR_xml", QR));
        // The image shown is decoded back with ZXing, which proves it encodes exactly the QR text
        // rather than merely showing some image.
        Bitmap image = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageQR)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        BinaryBitmap scanned = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        assertEquals(QR, new QRCodeReader().decode(scanned).getText());

        // buttonSBR opens WebPay and passes the same text as QR_xml; buttonQRReturn then closes
        // the screen.
        screen.findViewById(R.id.buttonSBR).performClick();
        Intent pay = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebPay.class.getName(), pay.getComponent().getClassName());
        assertEquals(QR, pay.getStringExtra("QR_xml"));
        screen.findViewById(R.id.buttonQRReturn).performClick();
        assertTrue(screen.isFinishing());

        // a text too long for a QR code shows no image
        screen = open(ViewQRCode.class, page(ViewQRCode.class, "QR_xml", QR.repeat(50)));
        // 50 copies make 3,650 characters, more than the 2,953 bytes the largest QR code holds in
        // byte mode, so encoding fails: a toast says ERROR and no image is set.
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
        assertNull(((ImageView) screen.findViewById(R.id.imageQR)).getDrawable());
    }
}
