/*
 * Builder around ZXing's IntentIntegrator. create sets up the scan, the chained setters adjust it,
 * scan launches the capture activity for a result, and parseResult reads that result back in the
 * caller's onActivityResult.
 */
package com.dalviria.easyandroid.qrcode;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Arrays;
import java.util.Collections;

public class QrScanner {

    /**
     * Request code attached to every scan, so parseResult can tell this result apart from other
     * activity results.
     */
    public static final int REQUEST_CODE = 10051;
    public IntentIntegrator integrator;

    private QrScanner(Activity activity) {
        integrator = new IntentIntegrator(activity);
        integrator.setRequestCode(REQUEST_CODE);
        // ZxingCaptureActivity is the default capture screen, and captureActivity can replace it
        // before scan is called.
        integrator.setCaptureActivity(ZxingCaptureActivity.class);
        integrator.setDesiredBarcodeFormats(Collections.unmodifiableList(
            Arrays.asList("UPC_A", "UPC_E", "EAN_8",
                "EAN_13", "RSS_14", "CODE_39",
                "CODE_93", "CODE_128", "ITF",
                "RSS_EXPANDED", "QR_CODE", "DATA_MATRIX",
                "PDF_417")));
    }

    public static QrScanner create(Activity activity) {
        return new QrScanner(activity);
    }

    public QrScanner enableBeep(boolean enabled) {
        integrator.setBeepEnabled(enabled);
        return this;
    }

    public QrScanner enableDecodePicture(boolean enabled) {
        // ZxingCaptureActivity reads this extra and adds a pick-a-picture button only when it is
        // true.
        integrator.addExtra("DECODE_PICTURE", enabled);
        return this;
    }

    public QrScanner captureActivity(Class<?> clazz) {
        integrator.setCaptureActivity(clazz);
        return this;
    }

    public QrScanner barcodeImage(boolean enabled) {
        integrator.setBarcodeImageEnabled(enabled);
        return this;
    }

    public void scan() {
        integrator.initiateScan();
    }

    public static IntentResult parseResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code yield null.
        if (requestCode == REQUEST_CODE) {
            return IntentIntegrator.parseActivityResult(resultCode, data);
        }
        return null;
    }
}
