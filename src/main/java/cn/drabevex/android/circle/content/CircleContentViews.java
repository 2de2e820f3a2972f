/*
 * Fills a container with a post's body in list order. Image entries become image views loaded at
 * their original size, text entries become text views, and entries of any other type are skipped.
 */
package cn.drabevex.android.circle.content;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.util.res.DimenUtils;

import java.util.List;

public class CircleContentViews {
    //构造正文信息
    public static void addContentViews(LinearLayout llContainer, List<ContentInfo> contentList){
        // Runs only on an empty container with a non-empty list, so a repeat call adds no
        // duplicate blocks; otherwise padding and visibility are left as they were.
        if(llContainer != null && llContainer.getChildCount() <= 0 && contentList != null && contentList.size() > 0){
            // Sets 12dp padding on all four sides, applied only once content is going to be shown.
            int padding = DimenUtils.dpToPx(llContainer.getContext(), 12.0F);
            llContainer.setPadding(padding, padding, padding, padding);
            llContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < contentList.size(); i++) {
                final ContentInfo contentInfo = contentList.get(i);
                if(TextUtils.equals(contentInfo.getDataType(), "image")){
                    // Inflated unattached and then added, so the lookup below finds this block's own
                    // view rather than the first one in the container.
                    View imgView = LayoutInflater.from(llContainer.getContext()).inflate(R.layout.circle_post_content_data_image_layout, llContainer, false);
                    llContainer.addView(imgView);
                    ImageLoader.with(llContainer.getContext()).load(contentInfo.getDataContent()).intoOriginalSize((ImageView) ViewUtils.findChildView(imgView, R.id.circle_post_content_data_image));
                }
                if(TextUtils.equals(contentInfo.getDataType(), "text")){
                    View txtView = LayoutInflater.from(llContainer.getContext()).inflate(R.layout.circle_post_content_data_text_layout, llContainer, false);
                    llContainer.addView(txtView);
                    // Concatenating with an empty string hands setText a String; a null content
                    // would show as the word null.
                    ViewUtils.setText(txtView, R.id.circle_post_content_data_text, "" + contentInfo.getDataContent());
                }
            }
        }
    }
}
