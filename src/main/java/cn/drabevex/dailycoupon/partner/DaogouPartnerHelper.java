/*
 * Builds invite posters and computes partner commission text from values kept in preferences.
 * createInvitePoster downloads a template image, draws a QR code of the share link into the
 * rectangle the template marks, caches the result as a file and returns its path, or "" on any
 * failure. getPartnerLevel ranks the user from the stored relation id, stored rate, master id and
 * login state. getCommissionAmount pays only ranks above 20, while getPartnerCommission and
 * getUserCommission apply fixed shares to any logged-in user.
 */
package cn.drabevex.dailycoupon.partner;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import cn.drabevex.android.user.UserManager;
import cn.drabevex.dailycoupon.ui.goods.Goods;
import cn.drabevex.dailycoupon.ui.goods.GoodsTextFormatter;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.helper.image.BitmapScaler;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.utils.FileDownloadUtils;
import com.dalviria.easyandroid.util.encryption.HashUtils;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class DaogouPartnerHelper {

    public static String getInviteTemplateList(Context context) {
        return PreferenceUtils.getString(context, "daogou_partner_invite_template_list", "");
    }

    /**
     * Returns "" without using the network when storage permission is missing or the template has
     * no image. A cached poster is reused as is; otherwise the image is downloaded, redrawn and
     * saved. The path is returned only if the file then exists with content.
     */
    public static String createInvitePoster(final EasyActivity activity, DaogouPartnerInviteTemplate item, String shareUrl, int thumbSize) {

        if (!PermissionHelper.hasPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return "";
        }

        if (item == null || TextUtils.isEmpty(item.getImageUrl())) {
            return "";
        }

        String imageUrl = item.getImageUrl();

        // The cache name depends on the image URL and the shareUrl, so an existing poster is
        // returned only for the link its QR code holds. URLs ending in "png" get ".png" and all
        // others ".jpg".
        String filename = HashUtils.hashString(imageUrl + shareUrl) + (imageUrl.endsWith("png") ? ".png" : ".jpg");

        try {
            File newFile = new File(StorageUtils.getImageCacheDir(activity), filename);

            if (!newFile.exists() || newFile.length() <= 0) {
                File imageFile = FileDownloadUtils.saveFile(activity, EasyHttp.get(activity).url(imageUrl).execute(), StorageUtils.getDownloadDir(activity), filename);

                if (imageFile != null && imageFile.exists()) {
                    // The decoded bitmap may be smaller than the downloaded file, so the template
                    // coordinates are scaled below by the ratio of the two widths.
                    Bitmap image = BitmapScaler.decodeScaledBitmap(imageFile.getAbsolutePath(), thumbSize, thumbSize * 10);
                    int imageWidth = image.getWidth();
                    Bitmap b = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.RGB_565);
                    Canvas c = new Canvas(b);
                    c.drawColor(Color.WHITE);
                    c.drawBitmap(image, 0, 0, new Paint());
                    image.recycle(); //自由释放该内存

                    // 获取图片真实尺寸
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
                    // Example: a 1080 px wide original decoded at 540 px gives radio 0.5, so
                    // pointStart (100, 200) and pointEnd (400, 500) become left 50, top 100, right
                    // 200, bottom 250, and a 150 by 150 QR code.
                    float radio = (float) imageWidth / (float) opts.outWidth;
                    float left = Float.parseFloat(item.getPointStart()[0]) * radio;
                    float top = Float.parseFloat(item.getPointStart()[1]) * radio;
                    float right = Float.parseFloat(item.getPointEnd()[0]) * radio;
                    float bottom = Float.parseFloat(item.getPointEnd()[1]) * radio;
                    // The QR size is the absolute span between the points, but the code is drawn
                    // at (left, top), so it fills the marked rectangle only when pointStart is its
                    // upper-left corner.
                    int px = (int) Math.abs(left - right);
                    int py = (int) Math.abs(top - bottom);

                    Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
                    hints.put(EncodeHintType.MARGIN, 1);
                    Bitmap qr = new BarcodeEncoder().encodeBitmap(shareUrl, BarcodeFormat.QR_CODE, px, py, hints);
                    c.drawBitmap(qr, left, top, new Paint());

                    BitmapScaler.saveBitmap(b, newFile.getAbsolutePath(), 80);
                }
            }


            if (newFile.exists() && newFile.length() > 0) {
                return newFile.getAbsolutePath();
            }
            return "";
        } catch (IOException e) {
            LogUtils.logError(e, e.getMessage());
        } catch (Exception e) {
            LogUtils.logError(e, e.getMessage());
        }
        return "";
    }

    /**
     * Rules are tried in order. A relation id with a rate of at least 0.7 gives 22, and a relation
     * id with a rate above 0 gives 21. No relation id with a rate above 0 or a master id gives 20,
     * and no relation id with a logged-in user gives 11. A relation id with a rate of 0 or less
     * matches none of these and gives 0.
     */
    public static int getPartnerLevel(Context context) {
        if (!TextUtils.isEmpty(getRelationId(context)) && getCommissionRate(context) >= 0.7f) {
            return 22;
        } else if (!TextUtils.isEmpty(getRelationId(context)) && getCommissionRate(context) > 0) {
            return 21;
        } else if (TextUtils.isEmpty(getRelationId(context)) && (getCommissionRate(context) > 0 || UserManager.hasMasterId(context))) {
            return 20;
        } else if (TextUtils.isEmpty(getRelationId(context)) && UserManager.getLoginUser(context, false) != null) {
            return 11;
        } else {
            return 0;
        }
    }

    public static float getCommissionRate(Context context) {
        return PreferenceUtils.getFloat(context, "daogou_partner_commission_rate", 0F);
    }

    public static String getRelationId(Context context) {
        return PreferenceUtils.getString(context, "daogou_partner_relation_id", "");
    }

    /**
     * Only ranks 21 and 22 earn here, and percent must lie strictly between 0 and 100. Example:
     * price 50, percent 20 and stored rate 0.7 give 50 * 20 * 0.7 / 100 = 7 before formatting.
     */
    public static String getCommissionAmount(Context context, double price, double percent) {
        if (getPartnerLevel(context) > 20 && getCommissionRate(context) > 0 && percent > 0 && percent < 100.0f) {
            return GoodsTextFormatter.formatPrice(price * percent * getCommissionRate(context) / 100.0f);
        }
        return "";
    }

    /**
     * The price comes from formatted text, so that text must parse as a plain number or
     * Double.parseDouble throws.
     */
    public static String getGoodsCommission(Context context, Goods item) {
        double price = Double.parseDouble(GoodsTextFormatter.formatFinalPrice(item));
        return DaogouPartnerHelper.getCommissionAmount(context, price, item.getFanLiPercent());
    }

    /**
     * Ignores rank and stored rate: any logged-in user gets a fixed 0.7 share, so price 100 at
     * percent 10 gives 7. getUserCommission uses 0.6 and gives 6.
     */
    public static String getPartnerCommission(Context context, double price, double percent) {
        if (UserManager.getLoginUser(context, false) != null && percent > 0 && percent < 100.0f) {
            return GoodsTextFormatter.formatPrice(price * percent * 0.7f / 100.0f);
        }
        return "";
    }

    public static String getUserCommission(Context context, double price, double percent) {
        if (UserManager.getLoginUser(context, false) != null && percent > 0 && percent < 100.0f) {
            return GoodsTextFormatter.formatPrice(price * percent * 0.6f / 100.0f);
        }
        return "";
    }
}
