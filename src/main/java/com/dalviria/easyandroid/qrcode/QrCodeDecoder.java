/*
 * Turns a picture file or a bitmap into a ZXing Result and hands it to a caller's consumer on the
 * main thread. decodeFile loads a scaled bitmap from the path and passes it to decodeBitmap.
 * decodeBitmap shows a loading dialog, runs the decode attempts on an io thread, and dismisses the
 * dialog when a result or an error arrives. Every failure reaches the caller as a Result whose
 * text is the empty string, never as an exception, so callers test the text for emptiness.
 */
package com.dalviria.easyandroid.qrcode;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.helper.image.BitmapScaler;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Hashtable;
import java.util.concurrent.Callable;

public class QrCodeDecoder {

    public static void decodeFile(final EasyActivity activity, String path,
        final Consumer<Result> consumer) {
        // An empty path is answered at once with the empty-text failure Result, without reading a
        // file or showing the dialog. Anything the consumer throws is swallowed.
        if (TextUtils.isEmpty(path) && consumer != null) {
            try {
                consumer.accept(
                    new Result("", new byte[] {}, new ResultPoint[] {}, BarcodeFormat.QR_CODE));
            } catch (Exception e) {

            }
            return;
        }
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The picture file is read at up to screen width and twice that height.
        final Bitmap bitmap = BitmapScaler.decodeScaledBitmap(path, width, width * 2);
        decodeBitmap(activity, bitmap, consumer);
    }

    public static void decodeBitmap(final EasyActivity activity, final Bitmap bitmap,
        final Consumer<Result> consumer) {
        // A missing or zero-width bitmap is answered at once with the empty-text Result, before
        // any dialog is shown.
        if ((bitmap == null || bitmap.getWidth() <= 0) && consumer != null) {
            try {
                consumer.accept(
                    new Result("", new byte[] {}, new ResultPoint[] {}, BarcodeFormat.QR_CODE));
            } catch (Exception e) {

            }
            return;
        }
        // The dialog is shown on the calling thread before the work is scheduled, and both
        // subscriber branches below dismiss it.
        LoadingDialogFragment.newInstance().text(R.string.loading).show(activity);
        // defer holds back the decode loop until subscription, so it runs on the io scheduler and
        // not on the caller's thread.
        Observable.defer(new Callable<ObservableSource<Result>>() {
            @Override public ObservableSource<Result> call() throws Exception {
                int width = activity.getResources().getDisplayMetrics().widthPixels;
                // retry decoding with the bitmap scaled up step by step
                for (int i = 0; i <= 10; i++) {
                    // Eleven widths are tried, from the bitmap's own width up to that width plus
                    // one screen width, in steps of a tenth. With a 540-pixel bitmap on a
                    // 1080-pixel screen, i = 3 gives 540 + 3240 / 10 = 864.
                    int w = bitmap.getWidth() + i * width / 10;
                    Bitmap b = BitmapScaler.scaleBitmap(bitmap, w, w * 2);
                    int bitmapWidth = b.getWidth();
                    int bitmapHeight = b.getHeight();
                    int[] pixels = new int[bitmapWidth * bitmapHeight];
                    b.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                    RGBLuminanceSource source =
                        new RGBLuminanceSource(bitmapWidth, bitmapHeight, pixels);
                    BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                    Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
                    // Byte content in the code is read as UTF-8 text.
                    hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
                    Result result = null;
                    // Decode failures are swallowed, so the loop moves on to the next, larger
                    // width.
                    try {
                        result = new MultiFormatReader().decode(binaryBitmap, hints);
                    } catch (Exception e) {

                    } finally {
                        // Each scaled copy is recycled whether or not decoding succeeded.
                        b.recycle();
                    }
                    if (result != null) {
                        // The source bitmap is recycled once decoding ends, either on success here
                        // or after all eleven attempts below, so callers must not use it
                        // afterwards.
                        bitmap.recycle();
                        return Observable.just(result);
                    }
                }
                bitmap.recycle();
                return Observable.just(
                    new Result("", new byte[] {}, new ResultPoint[] {}, BarcodeFormat.QR_CODE));
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Result>() {
                @Override public void accept(Result result) throws Exception {
                    LoadingDialogFragment.dismissCurrent(activity);
                    if (consumer != null) {
                        consumer.accept(result);
                    }
                }
            }, new Consumer<Throwable>() {
                // Any error in the chain reaches the caller as the same empty-text Result, after
                // the dialog is dismissed.
                @Override public void accept(Throwable throwable) throws Exception {
                    LoadingDialogFragment.dismissCurrent(activity);
                    if (consumer != null) {
                        consumer.accept(new Result("", new byte[] {}, new ResultPoint[] {},
                            BarcodeFormat.QR_CODE));
                    }
                }
            });
    }
}
