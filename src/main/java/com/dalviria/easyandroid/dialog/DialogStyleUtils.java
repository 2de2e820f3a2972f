/*
 * Two static helpers restyle an existing dialog. The first makes its window draw under a
 * transparent status bar with a transparent background drawable, choosing flags by API level. The
 * second sizes a bottom sheet's peek height to its content and pins the sheet to the top centre of
 * its CoordinatorLayout.
 */
package com.dalviria.easyandroid.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.dalviria.easyandroid.R;

public class DialogStyleUtils {

    public static void applyTransparentWindow(Dialog dialog) {

        // Below API 19 the window is left as it is, since the translucent-status flag used on the
        // 4.4 path only exists from KitKat on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0 以上修改状态栏
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // setStatusBarColor only takes effect when translucent status is cleared and the
            // window draws system bar backgrounds, so both flag changes must stay ahead of the
            // colour call.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);

            //沉浸处理
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bottom_alert_transparent);

        } else {
            //4.4 修改状态栏
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bottom_alert_transparent);
        }

    }

    public static void adjustBottomSheetPeek(View contentView) {

        View parent = (View) contentView.getParent();
        // Acts only when the content's parent is a bottom sheet in a CoordinatorLayout. Otherwise nothing changes.
        if (parent != null && parent.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            // from() throws if the parent's behavior is not a BottomSheetBehavior, so the
            // CoordinatorLayout check alone does not guarantee success here.
            BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
            // Both specs are 0, which is UNSPECIFIED mode with size 0, so the measured height is
            // the content's full natural height; using it as the peek shows the whole content when
            // collapsed.
            contentView.measure(0, 0);
            behavior.setPeekHeight(contentView.getMeasuredHeight());

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // The params were changed in place, and setting them back makes the parent lay out
            // again with the new gravity.
            parent.setLayoutParams(params);
        }
    }
}
