/*
 * Finds a view by id in an Activity or beneath a View and applies one setter to it, in a single
 * static call. findActivityView and findChildView do the lookup and return null for a null root or
 * an id of 0 or below. Every setter first checks whether target is an Activity or a View, and does
 * nothing when target is neither, is null, or the view is not found. The lookup result is cast to
 * the widget type the setter needs, so the id must name a view of that type.
 */
package com.dalviria.easyandroid.bind;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.method.KeyListener;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

@SuppressWarnings("unused")
public class ViewUtils {


    /**
     * 查找activity中的view.
     *
     * @param target 目标view
     * @param id     id
     * @param <T>    view范型.
     * @return view.
     */
    public static <T extends View> T findActivityView(Activity target, int id) {
        // Ids of 0 or below, View.NO_ID among them, count as absent and are not searched. T is
        // inferred from the caller and the cast is unchecked, so a type mismatch surfaces as
        // ClassCastException where the result is assigned.
        if (target != null && id > 0) {
            //noinspection unchecked
            return (T) target.findViewById(id);
        } else {
            return null;
        }
    }

    /**
     * @see ViewUtils#findActivityView(Activity, int)
     */
    public static <T extends View> T getActivityView(Activity target, int id) {
        // Delegates unchanged.
        return findActivityView(target, id);
    }


    /**
     * 查找子view.
     *
     * @param target 目标view.
     * @param id     孩子id.
     * @param <T>    view范型.
     * @return 子view.
     */
    public static <T extends View> T findChildView(View target, int id) {
        // Same guard as findActivityView.
        if (target != null && id > 0) {
            //noinspection unchecked
            if (target.getId() == id) {
                // The root itself counts as a match when its own id equals id, before its
                // descendants are searched.
                return (T) target;
            }
            return (T) target.findViewById(id);
        } else {
            return null;
        }
    }

    /**
     * @see ViewUtils#findChildView(View, int)
     */
    public static <T extends View> T getChildView(View view, int id) {
        // Same lookup as findChildView under another name.
        return findChildView(view, id);
    }


    /* 一行代码，各取所需 */


    public static void setText(Object target, int id, CharSequence text) {
        // Declaring the variable as TextView fixes T for the generic lookup, so a found view that
        // is not a TextView throws ClassCastException on this assignment.
        TextView view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }

        if (view != null) {
            // Replaces the whole text; appendText adds to it instead.
            view.setText(text);
        }
    }

    public static void appendText(Object target, int id, CharSequence text) {
        TextView view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }

        if (view != null) {
            // Keeps the existing text and adds text at its end.
            view.append(text);
        }
    }

    public static void setVisibility(Object target, int id, int visibility) {
        View view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            // visibility takes View.VISIBLE, View.INVISIBLE or View.GONE.
            view.setVisibility(visibility);
        }
    }

    public static void setEnabled(Object target, int id, boolean enabled) {
        View view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            // A disabled view stops taking clicks and draws in its disabled state.
            view.setEnabled(enabled);
        }
    }

    public static void setVisible(Object target, int id, boolean visible) {
        View view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            // false maps to GONE, which frees the view's space in the layout, not INVISIBLE, which
            // keeps it.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void setKeyListener(Object target, int id, KeyListener listener) {
        TextView view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            view.setKeyListener(listener);
        }
    }


    public static void setBackgroundResource(Object target, int id, int resId) {
        View view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            // A resId of 0 removes the background.
            view.setBackgroundResource(resId);
        }
    }

    public static void setBackgroundColor(Object target, int id, int color) {
        View view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            // color is a packed ARGB value, not a resource id; setBackgroundResource takes a
            // resource.
            view.setBackgroundColor(color);
        }
    }

    public static void setImageResource(Object target, int id, int resId) {
        ImageView view = null;
        if (target != null && target instanceof Activity) {
            // The explicit cast makes a found view that is not an ImageView throw
            // ClassCastException; the other image setters do the same.
            view = (ImageView) findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = (ImageView) findChildView((View) target, id);
        }
        if (view != null) {
            view.setImageResource(resId);
        }
    }

    public static void setImageBitmap(Object target, int id, Bitmap bitmap) {
        ImageView view = null;
        if (target != null && target instanceof Activity) {
            view = (ImageView) findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = (ImageView) findChildView((View) target, id);
        }
        if (view != null) {
            // A null bitmap clears the image.
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * @param drawable drawable.
     */
    public static void setImageDrawable(Object target, int id, Drawable drawable) {
        ImageView view = null;
        if (target != null && target instanceof Activity) {
            view = (ImageView) findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = (ImageView) findChildView((View) target, id);
        }
        if (view != null) {
            view.setImageDrawable(drawable);
        }
    }

    public static void setOnClickListener(Object target, int id, View.OnClickListener listener) {
        View view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            // Passing null clears the listener; setting one also makes the view clickable.
            view.setOnClickListener(listener);
        }
    }

    public static void setOnTouchListener(Object target, int id, View.OnTouchListener listener) {
        View view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            // The listener's onTouch result decides whether the view's own touch handling still
            // runs.
            view.setOnTouchListener(listener);
        }
    }

    public static void setOnLongClickListener(Object target, int id, View.OnLongClickListener listener) {
        View view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            // Setting a listener also makes the view long-clickable.
            view.setOnLongClickListener(listener);
        }
    }

    public static void setProgress(Object target, int id, int progress) {
        ProgressBar view = null;
        if (target != null && target instanceof Activity) {
            view = (ProgressBar) findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = (ProgressBar) findChildView((View) target, id);
        }
        if (view != null) {
            // ProgressBar clamps progress to its current range, so a value above max is stored as
            // max.
            view.setProgress(progress);
        }
    }


    public static void setTextColor(Object target, int id, int color) {
        TextView view = null;
        if (target != null && target instanceof Activity) {
            view = (TextView) findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = (TextView) findChildView((View) target, id);
        }
        if (view != null) {
            // color is a packed ARGB value; setTextColorRes takes a color resource id.
            view.setTextColor(color);
        }
    }


    public static void setTextColorRes(Object target, int id, int colorRes) {
        TextView view = null;
        if (target != null && target instanceof Activity) {
            view = (TextView) findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = (TextView) findChildView((View) target, id);
        }
        if (view != null) {
            // The resource is resolved through ContextCompat with the view's own context.
            view.setTextColor(ContextCompat.getColor(view.getContext(), colorRes));
        }
    }


    /**
     * 设置指定id的view的透明度.
     *
     * @param target 目标.
     * @param id     id.
     */
    @SuppressLint("NewApi")
    public static void setAlpha(Object target, int id, float alpha) {
        View view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            // alpha runs from 0 for fully transparent to 1 for opaque.
            view.setAlpha(alpha);
        }
    }

    public static void setFocusable(Object target, int id, boolean focusable) {
        View view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            view.setFocusable(focusable);
        }
    }

    public static void setMax(Object target, int id, int max) {
        ProgressBar view = null;
        if (target != null && target instanceof Activity) {
            view = (ProgressBar) findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = (ProgressBar) findChildView((View) target, id);
        }
        if (view != null) {
            // Lowering max below the current progress makes ProgressBar clamp the progress down to
            // it.
            view.setMax(max);
        }
    }

    public static void setTag(Object target, int id, Object tag) {
        View view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            // Uses the view's single untyped tag, separate from the keyed tags of setTagWithKey.
            view.setTag(tag);
        }
    }

    /**
     * 请保证key不冲突，否则运行时可能会出问题.
     */
    public static void setTagWithKey(Object target, int id, int key, Object tag) {
        View view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            // View.setTag(int, Object) requires key to be an application resource id and throws
            // IllegalArgumentException otherwise.
            view.setTag(key, tag);
        }
    }

    public static void setPadding(Object target, int id, int left, int top, int right, int bottom) {
        View view = null;
        if (target != null && target instanceof Activity) {
            view = findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = findChildView((View) target, id);
        }
        if (view != null) {
            // All four values are in pixels.
            view.setPadding(left, top, right, bottom);
        }
    }

    public static void setProgressAndMax(Object target, int id, int progress, int maxRange) {
        ProgressBar view = null;
        if (target != null && target instanceof Activity) {
            view = (ProgressBar) findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = (ProgressBar) findChildView((View) target, id);
        }
        if (view != null) {
            // Max is set first because progress is clamped to the current max: with max 100,
            // setting progress 150 and then max 200 would keep 100, whereas this order keeps 150.
            view.setMax(maxRange);
            view.setProgress(progress);
        }
    }

    public static void setRating(Object target, int id, float rating) {
        RatingBar view = null;
        if (target != null && target instanceof Activity) {
            view = (RatingBar) findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = (RatingBar) findChildView((View) target, id);
        }
        if (view != null) {
            view.setRating(rating);
        }
    }

    public static void setRatingAndMax(Object target, int id, float rating, int maxRating) {
        RatingBar view = null;
        if (target != null && target instanceof Activity) {
            view = (RatingBar) findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = (RatingBar) findChildView((View) target, id);
        }
        if (view != null) {
            // Max is set before the rating for the same reason as in setProgressAndMax, since
            // RatingBar keeps its rating as bar progress.
            view.setMax(maxRating);
            view.setRating(rating);
        }
    }

    public static void setChecked(Object target, int id, boolean checked) {
        Checkable view = null;
        if (target != null && target instanceof Activity) {
            // Cast to the Checkable interface, not a View type, so any view implementing it
            // qualifies.
            view = (Checkable) findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = (Checkable) findChildView((View) target, id);
        }
        if (view != null) {
            view.setChecked(checked);
        }
    }

    public static void setTypeface(Object target, Typeface typeface, int... ids) {
        // An empty ids list does nothing; each id is looked up on its own and missing views are
        // skipped.
        for (int id : ids) {
            TextView view = null;
            if (target != null && target instanceof Activity) {
                view = (TextView) findActivityView((Activity) target, id);
            }
            if (target != null && target instanceof View) {
                view = (TextView) findChildView((View) target, id);
            }
            if (view != null) {
                view.setTypeface(typeface);
                // OR keeps the existing paint flags and adds subpixel text positioning.
                view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            }
        }
    }

    public static void linkify(Object target, int id) {
        TextView view = null;
        if (target != null && target instanceof Activity) {
            view = (TextView) findActivityView((Activity) target, id);
        }
        if (target != null && target instanceof View) {
            view = (TextView) findChildView((View) target, id);
        }
        if (view != null) {
            // Linkify.ALL turns web URLs, email addresses, phone numbers and map addresses in the
            // current text into links; text set later is not linked.
            Linkify.addLinks(view, Linkify.ALL);
        }
    }
}
