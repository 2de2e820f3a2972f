/*
 * Drives the dot row under a banner. It shows as many identical items as setItemCount asks for and
 * marks one of them as selected. Each setter redraws the whole list, so the selection and the
 * count stay in step with the banner.
 */
package com.dalviria.easyandroid.view.banner;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;

public class BannerIndicatorAdapter extends RecyclerView.Adapter<BannerIndicatorViewHolder> {
    private int itemCount = 0;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * 被选中的位置
     */
    private int selectedPosition = 0;


    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.itemCount;
    }

    @NonNull
    @Override
    public BannerIndicatorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.easy_banner_indicator_item, parent, false);
        return new BannerIndicatorViewHolder(parent.getContext(), v);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerIndicatorViewHolder holder, int position) {
        // The selected position is reduced modulo the item count, so with 3 items a selected
        // position of 5 lights item 2.
        holder.setSelected(R.id.easy_banner_indicator_item_img, selectedPosition % getItemCount() == position);
    }
}
