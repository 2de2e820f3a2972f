/*
 * Shows images full screen in a ViewPager, one page each. onCreate fills imageList from the
 * intent, either a JSON list of URLs or one "image" extra, then sets the adapter and jumps to
 * "index". The inner adapter reads the same list and makes a new ImageView per page, loaded
 * through ImageLoader.
 */
package com.dalviria.easyandroid.imageselector;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.util.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片查看: args "list" (JSON array of image urls) with "index", or a single "image".
 */
public class ImageDetailListActivity extends EasyActivity {
    /**
     * Filled once in onCreate before the adapter is set; the adapter reads it live.
     */
    private List<String> imageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_list_activity);

        String list = getIntent().getStringExtra("list");
        String image = getIntent().getStringExtra("image");
        // When "list" is given, "image" is ignored.
        if (!TextUtils.isEmpty(list)) {
            // A list that fails to parse gives null and leaves no pages.
            List<String> images = JsonUtils.fromJsonList(list, String.class);
            if (images != null) {
                imageList.addAll(images);
            }
        } else if (!TextUtils.isEmpty(image)) {
            imageList.add(image);
        }

        ViewPager viewPager = ViewUtils.findActivityView(this, R.id.image_detail_list_viewpager);
        viewPager.setAdapter(new ImagePagerAdapter());
        // The index comes as a string extra, e.g. "2"; it has to be numeric, since
        // Integer.parseInt throws otherwise.
        String index = getIntent().getStringExtra("index");
        if (!TextUtils.isEmpty(index)) {
            // Set after the adapter, so the pages exist; ViewPager clamps an index past the end to
            // the last page.
            viewPager.setCurrentItem(Integer.parseInt(index));
        }
    }

    /**
     * Inner class so it can read the activity's imageList.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its ImageView.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImageDetailListActivity.this);
            // The load is bound to the activity through ImageLoader.with.
            ImageLoader.with(ImageDetailListActivity.this).load(imageList.get(position)).into(imageView);
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The view is removed when the pager drops the page; a new one is made if it comes
            // back.
            container.removeView((View) object);
        }
    }
}
