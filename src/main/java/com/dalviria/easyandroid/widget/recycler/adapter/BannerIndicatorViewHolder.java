/*
 * Wraps a row's root view and caches child lookups in a SparseArray keyed by view id, so a found
 * view is searched with findViewById only once per holder. Every setter goes through getView;
 * those that cast to TextView or ImageView throw ClassCastException for an id of another view
 * type. The context is kept only to resolve color resources in setTextColor.
 */
package com.dalviria.easyandroid.widget.recycler.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holder of every list, grid and banner row. Views are looked up once per id and kept.
 */
public class BannerIndicatorViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private SparseArray<View> views = new SparseArray<>();

    public BannerIndicatorViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        // An id that is not found caches null, so the next call searches again and the calling
        // setter then fails on the null view.
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public void setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
    }

    /**
     * append adds to the current text instead of replacing it, so a recycled row keeps text from
     * its last bind unless setText runs first.
     */
    public void appendText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).append(text);
    }

    /**
     * colorRes is a color resource id, not a color value.
     */
    public void setTextColor(int viewId, int colorRes) {
        ((TextView) getView(viewId)).setTextColor(ContextCompat.getColor(context, colorRes));
    }

    public void setImageResource(int viewId, int resId) {
        ((ImageView) getView(viewId)).setImageResource(resId);
    }

    public void setImageDrawable(int viewId, Drawable drawable) {
        ((ImageView) getView(viewId)).setImageDrawable(drawable);
    }

    /**
     * false means GONE.
     */
    public void setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE, so it can hide a view while keeping its space, which
     * setVisible cannot.
     */
    public void setVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
    }

    public void setAlpha(int viewId, float alpha) {
        getView(viewId).setAlpha(alpha);
    }

    public void setSelected(int viewId, boolean selected) {
        getView(viewId).setSelected(selected);
    }

    public void setFocusable(int viewId, boolean focusable) {
        getView(viewId).setFocusable(focusable);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }
}
