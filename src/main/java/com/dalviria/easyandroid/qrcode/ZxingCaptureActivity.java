/*
 * Camera scanning screen launched by QrScanner, with a transparent title bar that holds back,
 * torch and optional picture buttons. A CaptureManager created in onCreate runs the camera and
 * decoding, and each lifecycle and permission callback is forwarded to it. When a picture is
 * chosen through the image selector, QrCodeDecoder decodes it. On success the activity returns the
 * same result intent shape that a camera scan produces, so QrScanner.parseResult handles both.
 */
package com.dalviria.easyandroid.qrcode;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.statusbar.StatusBarUtils;
import com.dalviria.easyandroid.imageselector.ImageSelectorBuilder;
import com.dalviria.easyandroid.util.res.DimenUtils;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.functions.Consumer;

public class ZxingCaptureActivity extends EasyActivity {

    private CaptureManager capture;
    private DecoratedBarcodeView mBarcodeScannerView;
    private TitleBar mTitleBar;

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10041: result of the image selector
        if (requestCode == ImageSelectorBuilder.REQUEST_IMAGE_SELECTOR && resultCode == RESULT_OK
            && data != null) {
            // Only the first path returned by the image selector is decoded.
            QrCodeDecoder.decodeFile(this, ImageSelectorBuilder.getResults(data).get(0),
                new Consumer<Result>() {
                    @Override public void accept(Result result) throws Exception {
                        // The decoder signals failure with empty text, so in that case nothing
                        // happens and the scanner stays open.
                        if (result != null && !TextUtils.isEmpty(result.getText())) {
                            // Wrapping the Result through CaptureManager.resultIntent gives the
                            // same extras a camera scan returns. The null second argument leaves
                            // out any barcode image path.
                            Intent intent = CaptureManager.resultIntent(new BarcodeResult(result, null), null);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zxing_capture_activity);
        mBarcodeScannerView =
            ViewUtils.findActivityView(this, R.id.zxing_barcode_scanner);
        capture = new CaptureManager(this, mBarcodeScannerView);
        // Settings from QrScanner's intent, such as formats and beep, are applied before decode
        // starts reading camera frames.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
        mTitleBar = ViewUtils.findActivityView(this, R.id.titlebar);
        mTitleBar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        // 8 dp of padding is applied to the parent of each title item below.
        int padding = DimenUtils.dpToPx(this, 8);
        View back = mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));
        back.setBackgroundResource(R.drawable.zxing_capture_title_action_selector);
        ((View) back.getParent()).setPadding(padding, padding, padding, padding);

        View flash = mTitleBar.addRightItem(
            new TitleBar.BaseTitleItem(R.drawable.zxing_capture_flashlight) {
                @Override public void onAction(View view) {
                    // The item's selected state doubles as the torch state: selected means on, so
                    // each tap flips both.
                    if (view.isSelected()) {
                        mBarcodeScannerView.setTorchOff();
                        view.setSelected(false);
                    } else {
                        mBarcodeScannerView.setTorchOn();
                        view.setSelected(true);
                    }
                }
            });
        flash.setBackgroundResource(R.drawable.zxing_capture_title_action_selector);
        ((View) flash.getParent()).setPadding(padding, padding, padding, padding);
        // The picture button appears only when QrScanner.enableDecodePicture(true) set this extra.
        if (getIntent().hasExtra("DECODE_PICTURE")
            && getIntent().getBooleanExtra("DECODE_PICTURE", false)) {
            View picture = mTitleBar.addRightSecondItem(
                new TitleBar.BaseTitleItem(R.drawable.zxing_capture_picture) {
                    @Override public void onAction(View view) {
                        // The chosen image comes back through onActivityResult.
                        ImageSelectorBuilder.create().start(ZxingCaptureActivity.this);
                    }
                });
            picture.setBackgroundResource(R.drawable.zxing_capture_title_action_selector);
            ((View) picture.getParent()).setPadding(padding, padding, padding, padding);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first, and only keys it does not consume reach the
        // default handling.
        return mBarcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        // Permission results go only to the capture manager; super is not called.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override @SuppressLint("WrongViewCast") protected void setStatusBar() {
        // On API 19 and above, the title bar's top margin grows by the status bar height, so the
        // bar sits below the status bar. The cast assumes the title bar has margin-capable layout
        // params.
        if (Build.VERSION.SDK_INT >= 19) {
            ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) findViewById(R.id.titlebar).getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin,
                layoutParams.topMargin + StatusBarUtils.getStatusBarHeight(this),
                layoutParams.rightMargin, layoutParams.bottomMargin);
        }
        // Color 0 is fully transparent as an ARGB int.
        StatusBarUtils.setStatusBarColor(this, 0, null);
    }
}
