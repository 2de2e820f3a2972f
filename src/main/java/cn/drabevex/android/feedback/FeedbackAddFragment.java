/*
 * Feedback form screen where the user picks one tag from radio buttons built from a stored
 * semicolon-separated template. The user then types content and optional contact info, and may
 * attach up to four images when logged in. Picked image paths live in mChooseImgList, and
 * refreshImgItem copies them into the grid adapter plus an empty string that acts as the add tile.
 * Both the selector result and the per-image delete buttons go back through refreshImgItem. Submit
 * checks the tag and content, shows a loading dialog and calls FeedbackRequests.submitFeedback.
 * Its single callback closes the dialog, then either confirms and finishes the activity with
 * RESULT_OK or shows the server message in a toast.
 */
package cn.drabevex.android.feedback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserManager;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiBaseResult;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.share2.PushHelper;
import com.dalviria.easyandroid.imageselector.ImageSelectorBuilder;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

/**
 * 反馈
 */
public class FeedbackAddFragment extends EasyFragment implements View.OnClickListener{
    private RadioGroup mRadioGroup;
    private EditText mContentEditText;
    private EditText mContactInfoEditText;
    private RecyclerView mRecyclerView;
    private ChooseImageAdapter mAdapter;
    /**
     * Holds local paths of the chosen images, capped at four by the selector. The selector result
     * replaces the list as a whole, and delete taps remove single entries from it.
     */
    private ArrayList<String> mChooseImgList = new ArrayList<>();

    {
        // Runs for every new instance; onViewCreated shows the title bar only when the
        // showTitleBar argument equals 1.
        put("showTitleBar", "1");//是否显示titlebar
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The selector is started with the current list pre-selected, so its result replaces the
        // list rather than adding to it.
        if(requestCode == ImageSelectorBuilder.REQUEST_IMAGE_SELECTOR && resultCode == Activity.RESULT_OK && data != null){
            mChooseImgList = ImageSelectorBuilder.getResults(data);
            refreshImgItem();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.feedback_add_submit){
            // getCheckedRadioButtonId is -1 when no tag is chosen, and submission then stops
            // without any message, as it does for empty content.
            if(mRadioGroup.getCheckedRadioButtonId() < 0){
                return;
            }
            if(TextUtils.isEmpty(mContentEditText.getText())){
                return;
            }
            // The checked button's label text is what gets sent as the tag.
            RadioButton radioButton = (RadioButton) ViewUtils.getChildView(mRadioGroup, mRadioGroup.getCheckedRadioButtonId());
            String tag = radioButton.getText().toString();

            LoadingDialogFragment.newInstance().text(R.string.tips_submitting).show(activity);
            // Passes an empty parentId and the push device token. The images are local paths,
            // which submitFeedback uploads itself.
            FeedbackRequests.submitFeedback(activity, "", PushHelper.getDeviceToken(activity.getApplicationContext()),
                    mContentEditText.getText().toString(), mChooseImgList, mContactInfoEditText.getText().toString(), tag,
                    new Consumer<ApiBaseResult>() {
                @Override
                public void accept(ApiBaseResult result) throws Exception {
                    // The dialog is dismissed first on both outcomes, including errors that
                    // submitFeedback turns into code -1.
                    LoadingDialogFragment.dismissCurrent(activity);
                    if(result.code == 0){
                        EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).content(result.message)
                                .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.ClickListener() {
                                    @Override
                                    public void onClick(EasyAlertDialogFragment dialog, int whichButton) {
                                        // RESULT_OK tells the launching screen that a feedback
                                        // entry was accepted.
                                        activity.setResult(Activity.RESULT_OK);
                                        activity.finish();
                                    }
                                }).show(activity);
                    }
                    if(result.code != 0){
                        ToastUtils.showToast(activity, result.message);
                    }
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feedback_add_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TitleBar titleBar = (TitleBar) ViewUtils.findChildView(view, R.id.titlebar);
        titleBar.setTitle(R.string.setting_feedback);
        titleBar.addLeftItem(new TitleBar.BackTitleItem(activity));
        titleBar.setVisible(TextUtils.equals(getArguments().getString("showTitleBar"), "1"));
        mRadioGroup = (RadioGroup) ViewUtils.findChildView(view, R.id.feedback_add_tag);
        // Tags come from a saved preference that falls back to a built-in four-tag default. An
        // empty stored value hides the tag group and its heading.
        String radioTagStr = PreferenceUtils.getString(activity, "feedback_tags_template", "功能异常;体验问题;产品建议;其他");
        if(TextUtils.isEmpty(radioTagStr)){
            mRadioGroup.setVisibility(View.GONE);
            ViewUtils.setVisibility(view, R.id.feedback_add_tag_title, View.GONE);
        }else{
            mRadioGroup.setVisibility(View.VISIBLE);
            ViewUtils.setVisibility(view, R.id.feedback_add_tag_title, View.VISIBLE);
            // For example, "A;B" yields two buttons, A and B. Java's split drops trailing empty
            // pieces, so "A;B;" also yields two.
            String[] radioTags = radioTagStr.split(";");
            for (int i = 0; i < radioTags.length; i++) {
                // Inflated unattached so the button takes the group's layout params, then added in
                // template order.
                RadioButton radioButton = (RadioButton) LayoutInflater.from(activity).inflate(R.layout.feedback_add_radio_button_layout, mRadioGroup, false);
                radioButton.setText(radioTags[i]);
                mRadioGroup.addView(radioButton);
            }
        }
        mContentEditText = (EditText) ViewUtils.findChildView(view, R.id.feedback_add_content);
        mContactInfoEditText = (EditText) ViewUtils.findChildView(view, R.id.feedback_add_contact_info);
        ViewUtils.setOnClickListener(view, R.id.feedback_add_submit, this);

        // Logged-out users get no image picker, matching submitFeedback, which uploads images only
        // for a logged-in user.
        if(UserManager.getLoginUser(activity, false) == null){
            ViewUtils.setVisibility(view, R.id.feedback_add_img_title, View.GONE);
            ViewUtils.setVisibility(view, R.id.feedback_add_image_recyclerview, View.GONE);
        }
        mAdapter = new ChooseImageAdapter(activity);
        mRecyclerView = (RecyclerView) ViewUtils.findChildView(view, R.id.feedback_add_image_recyclerview);
        // Four columns, so the maximum of four tiles fits in one row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(activity, 4));
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(mAdapter);

        // Shows the current selection plus the add tile; with nothing chosen, that is the add tile
        // alone.
        refreshImgItem();
    }

    /**
     * Rebuilds the grid from mChooseImgList and recreates the list first if it is null. For
     * example, two images give three tiles (two images and the add tile), while four images give
     * four tiles and no add tile.
     */
    public void refreshImgItem(){
        if(mChooseImgList == null){
            mChooseImgList = new ArrayList<>();
        }
        ArrayList<String> list = new ArrayList<>();
        list.addAll(mChooseImgList);
        if(mChooseImgList.size() < 4){
            list.add("");
        }
        mAdapter.setItems(list, 4);
    }

    /**
     * Grid adapter in which an empty string means the add tile and any other string is a local
     * image path.
     */
    class ChooseImageAdapter extends SingleTypeAdapter<String> {
        public ChooseImageAdapter(EasyActivity activity) {
            super(activity, R.layout.circle_post_add_image_item);
        }

        @Override
        public void convert(BannerIndicatorViewHolder holder, final String item, int position) {
            if(item != null){
                // Tapping any tile, image or add tile, reopens the selector in multi-select mode
                // with the camera shown, up to four images, and the current list pre-selected.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ClickGuard.isFastDoubleClick()){
                            return;
                        }
                        ImageSelectorBuilder.create()
                                .multiMode(true)
                                .maxCount(4)
                                .showCamera(true)
                                .selectedList(mChooseImgList)
                                .start(FeedbackAddFragment.this);
                    }
                });
                // Add tile: shows the placeholder icon and no delete button.
                if(TextUtils.isEmpty(item)){
                    ((ImageView) holder.getView(R.id.circle_post_add_image_item)).setImageResource(R.drawable.circle_post_add_image);
                    holder.setVisible(R.id.circle_post_add_image_item_delete, false);
                }else{
                    ImageLoader.with(activity).load(item).into((ImageView) holder.getView(R.id.circle_post_add_image_item));
                    holder.setVisible(R.id.circle_post_add_image_item_delete, true);
                    holder.setOnClickListener(R.id.circle_post_add_image_item_delete, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(ClickGuard.isFastDoubleClick()){
                                return;
                            }
                            // Removes the first path equal to this item, then redraws so the add
                            // tile reappears once there are fewer than four.
                            mChooseImgList.remove(item);
                            refreshImgItem();
                        }
                    });
                }
            }

        }
    }
}
