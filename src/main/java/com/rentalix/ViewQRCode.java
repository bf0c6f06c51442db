/*
 * Renders the string from the "QR_xml" extra as a square QR code sized to three quarters of the
 * screen's shorter side. It also offers a button that hands the same string on to WebPay. ZXing's
 * QRCodeWriter encodes the text into a BitMatrix, which is copied pixel by pixel into a bitmap
 * shown in the image view. A failed encode shows a toast and leaves the view empty. Result codes
 * 100 and 101 that reach this activity are passed up to its caller, and the screen closes.
 */
package com.rentalix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class ViewQRCode extends Activity {

    private FirebaseAnalytics analytics;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Switches on the result code, not the request code, so any child returning 100 or 101
        // closes this screen with that same code; other codes leave it open.
        switch (resultCode) {
            case 100:
                setResult(100);
                finish();
                break;

            case 101:
                setResult(101);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout uses it.
        erkc.applyTheme(this);
        setContentView(R.layout.activity_view_qrcode);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        Bundle bund = new Bundle();
        bund.putString("my_message", "QR-View");
        analytics.logEvent("qrview", bund);

        // Назначим обработчики нажатий на кнопки
        final Button buttonSBR = findViewById(R.id.buttonSBR);

        // The button is hidden and reshown, refreshing its drawable state each time; it ends up
        // VISIBLE.
        buttonSBR.setVisibility(View.INVISIBLE);
        buttonSBR.refreshDrawableState();
        buttonSBR.setVisibility(View.VISIBLE);
        buttonSBR.refreshDrawableState();

        buttonSBR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ViewQRCode.this, WebPay.class);
                // The extra is read again at click time, so the launching intent must still carry
                // extras; getExtras() returns null when it has none.
                intent.putExtra("QR_xml", getIntent().getExtras().getString("QR_xml"));
                startActivity(intent);
            }
        });

        final Button buttonQRReturn = findViewById(R.id.buttonQRReturn);
        buttonQRReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Writer writer = new QRCodeWriter();

        String finalData = getIntent().getExtras().getString("QR_xml");

        // Get the dimensions of bitmap
        WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        // Example: a 1080 x 1920 display gives 1080, then 1080 * 3 / 4 = 810, so the code is 810 x
        // 810 pixels; multiplying before dividing keeps integer precision.
        int smallerDimension = (width < height) ? width : height;
        smallerDimension = smallerDimension * 3 / 4;

        // Encode with a QR Code image
        BitMatrix bitMatrix = null;
        try {
            // The returned matrix is at least the requested size on each side, so every index the
            // loops below read is in range.
            bitMatrix = writer.encode(finalData, BarcodeFormat.QR_CODE, smallerDimension, smallerDimension);
        } catch (WriterException e) {
            // On failure the method returns early, so no bitmap is built and the image view keeps
            // its layout default.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
            return;
        }

        Bitmap imageBitmap = Bitmap.createBitmap(smallerDimension, smallerDimension, Bitmap.Config.ARGB_8888);

        for (int i = 0; i < smallerDimension; i++) {
            for (int j = 0; j < smallerDimension; j++) {
                // Set modules become black and unset ones white; i is the x column and j the y row
                // in both the matrix and the bitmap.
                imageBitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
            }
        }

        if (imageBitmap != null) {
            ImageView imageView = findViewById(R.id.imageQR);
            imageView.setImageBitmap(imageBitmap);
        } else {
            Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
        }
    }
}
