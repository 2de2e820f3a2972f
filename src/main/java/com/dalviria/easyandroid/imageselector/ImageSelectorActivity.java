/*
 * Lets the user pick device images from a three-column grid, either one image that is returned at
 * once or several that are returned through a counter button in the title bar. onCreate reads the
 * options from the launching Intent, falling back to string resources, and builds an image grid
 * adapter and a folder list adapter. onInitData then asks for storage read permission and starts a
 * MediaStore cursor loader whose rows are split into images and per-directory folders. Choosing a
 * folder refills the grid, and a camera tile captures a new photo into a temporary file that
 * onActivityResult adds to the grid or returns. The selection lives in the grid adapter as a list
 * of file paths, and the activity finishes with those paths under EXTRA_RESULT.
 */
package com.dalviria.easyandroid.imageselector;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.widget.recycler.adapter.banner.BannerDataAdapter;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;
import com.dalviria.easyandroid.view.recyclerview.adapter.delegate.ItemBinder;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.util.file.FileUriUtils;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 图片选择
 *
 * <p>支持多选
 * <p>单选或多选是否显示照相机
 * <p>使用{@link ImageSelectorBuilder}构建，完成后调用{ImageSelectorBuilder#start(EasyActivity)}
 * <p>在{@code onActivityResult}中使用{ImageSelectorBuilder#getResults(Intent)}获取选择结果
 */
public class ImageSelectorActivity extends EasyActivity {
    /**
     * Request code for the system camera capture started by showCameraAction; onActivityResult
     * ignores any other code. It differs from the builder's request code for opening this screen.
     */
    public static final int REQUEST_CAMERA = 10042;
    /**
     * Intent extra keys read in onCreate. When one is absent, the matching string resource
     * supplies the default, with "1" meaning true for the two boolean options.
     */
    public static final String EXTRA_SHOW_CAMERA = "EXTRA_SHOW_CAMERA";
    public static final String EXTRA_MULTI_MODE = "EXTRA_MULTI_MODE";
    public static final String EXTRA_MAX_COUNT = "EXTRA_MAX_COUNT";
    public static final String EXTRA_SELECTED_LIST = "EXTRA_SELECTED_LIST";
    /**
     * Key under which the chosen paths are returned, as an ArrayList of strings in both single and
     * multi mode.
     */
    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    //titlebar
    private TitleBar mTitleBar;
    /**
     * Done button text. It is only created in multi mode, so updateDoneText does nothing while it
     * is null.
     */
    private TextView mTitleRightText;
    private RecyclerView mRecyclerView;
    /**
     * Grid adapter; it also owns the selection list that the camera result and the done button
     * read.
     */
    private ImageAdapter mAdapter;

    private TextView selectorFolderTextView;
    private RecyclerView mFolderRecyclerView;
    /**
     * Folder list shown as a sliding panel; its first row stands for all images.
     */
    private FolderAdapter mFolderAdapter;

    /**
     * Output file for the current camera capture, created in showCameraAction and then consumed or
     * deleted in onActivityResult.
     */
    private File mTempFile = null;

    /**
     * Handles the camera capture result. On success, single mode returns the new photo at once,
     * while multi mode inserts it at position 1, just after the camera tile that launched the
     * capture, and selects it. On cancel or failure the temporary file is deleted so it does not
     * stay behind in the cache directory.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA) {
            if (mTempFile != null && resultCode == Activity.RESULT_OK) {

                if (!mAdapter.isMultiMode()) {
                    onSingleImageSelected(mTempFile.getAbsolutePath());
                } else {
                    Image image = new Image(mTempFile.getAbsolutePath(), mTempFile.getName(), mTempFile.lastModified());
                    mAdapter.insert(1, image);
                    // Passing position 1 redraws the inserted row with its checkmark and refreshes
                    // the counter through updateDoneText.
                    mAdapter.toggleSelection(image, 1);
                }

            } else if (mTempFile != null && mTempFile.exists()) {
                mTempFile.delete();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_selector_activity);

        Intent intent = getIntent();
        // Options come from the Intent first. The resource defaults are compared with "1", so any
        // other resource value means false.
        boolean showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, TextUtils.equals(getString(R.string.image_selector_show_camera), "1"));
        boolean multiMode = intent.getBooleanExtra(EXTRA_MULTI_MODE, TextUtils.equals(getString(R.string.image_selector_multi_mode), "1"));
        // The resource default must parse as an integer, otherwise Integer.parseInt throws here
        // and the screen does not open.
        int maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, Integer.parseInt(getString(R.string.image_selector_max_count)));
        ArrayList<String> selectedList = new ArrayList<>();
        // A preselected list is only taken in multi mode; single mode starts from an empty list
        // that the adapter adds to.
        if (multiMode && intent.hasExtra(EXTRA_SELECTED_LIST)) {
            selectedList = intent.getStringArrayListExtra(EXTRA_SELECTED_LIST);
        }

        mTitleBar = (TitleBar) ViewUtils.findActivityView(this, R.id.titlebar);
        mTitleBar.setTitle(R.string.image_selector_title);
        mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));

        selectorFolderTextView = (TextView) ViewUtils.findActivityView(this, R.id.image_selector_folder);
        // Toggles the folder panel with a slide-in or slide-out animation. The guard returns early
        // on a fast repeated tap, so one quick double tap does not open and close the panel.
        selectorFolderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastDoubleClick()) {
                    return;
                }
                if (mFolderRecyclerView.getVisibility() == View.VISIBLE) {
                    mFolderRecyclerView.startAnimation(AnimationUtils.loadAnimation(ImageSelectorActivity.this, R.anim.easy_push_bottom_out));
                    mFolderRecyclerView.setVisibility(View.GONE);
                } else {
                    mFolderRecyclerView.startAnimation(AnimationUtils.loadAnimation(ImageSelectorActivity.this, R.anim.easy_push_bottom_in));
                    mFolderRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        });

        try {
            // Hides the camera tile when the app's own manifest does not request the CAMERA
            // permission, so the runtime request in showCameraAction is only made for a declared
            // permission. If the package lookup fails, the flag is left as configured.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> permissions = Arrays.asList(pi.requestedPermissions);
            if (!permissions.contains(Manifest.permission.CAMERA)) {
                showCamera = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The adapter starts empty; items arrive only after the storage permission is granted and
        // the loader finishes.
        mAdapter = new ImageAdapter(this, showCamera, multiMode, maxCount, selectedList);

        mRecyclerView = (RecyclerView) ViewUtils.findActivityView(this, R.id.image_selector_recyclerview);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mRecyclerView.setAdapter(mAdapter);

        mFolderAdapter = new FolderAdapter(this);
        mFolderRecyclerView = (RecyclerView) ViewUtils.findActivityView(this, R.id.image_selector_folder_recyclerview);
        mFolderRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mFolderRecyclerView.setAdapter(mFolderAdapter);

        if (multiMode) {
            // In multi mode the title bar gets a done button. Its initial text is replaced right
            // away by updateDoneText below.
            mTitleRightText = (TextView) mTitleBar.addRightItem(new TitleBar.BaseTitleItem("1") {
                @Override
                public void onAction(View v) {
                    // Returns the selected paths with RESULT_OK, or RESULT_CANCELED when nothing
                    // is selected, then finishes.
                    if (mAdapter.getSelectedPaths() != null && mAdapter.getSelectedPaths().size() > 0) {
                        Intent result = new Intent();
                        result.putStringArrayListExtra(EXTRA_RESULT, mAdapter.getSelectedPaths());
                        setResult(Activity.RESULT_OK, result);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                    }
                    finish();
                }
            });
            updateDoneText();
        }
    }

    @Override
    public void onInitData() {
        // Loading waits for the storage read permission. Denial closes the screen through
        // onBackPressed, and a grant starts loader 0, which feeds both adapters.
        PermissionHelper.newRequest(this)
                .setPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .requestWithCallback(new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionDenied(int requestCode, List<String> deniedPermissions) {
                        onBackPressed();
                    }

                    @Override
                    public void onPermissionGranted(int requestCode, List<String> grantedPermissions) {
                        //init加载图片list
                        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                            // Linear scan of the folders built so far, matching on absolute
                            // directory path. The aggregate first entry has an empty path, so it
                            // never matches a real directory.
                            private Folder findFolder(ArrayList<Folder> folders, String path) {
                                if (folders != null) {
                                    for (Folder f : folders) {
                                        if (TextUtils.equals(f.getPath(), path)) {
                                            return f;
                                        }
                                    }
                                }
                                return null;
                            }

                            @NonNull
                            @Override
                            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                                // Only the path, name and date columns are read in onLoadFinished;
                                // the size and MIME type columns serve the selection clause.
                                String[] projection = new String[]{
                                        MediaStore.Images.Media._ID,
                                        MediaStore.Images.Media.DATA,
                                        MediaStore.Images.Media.DISPLAY_NAME,
                                        MediaStore.Images.Media.DATE_ADDED,
                                        MediaStore.Images.Media.MIME_TYPE,
                                        MediaStore.Images.Media.SIZE,
                                };

                                // The selection arguments fill the two ? markers with the JPEG and
                                // PNG MIME types. Rows come back newest first by DATE_ADDED, which
                                // sets the order of the grid and of each folder's image list.
                                return new CursorLoader(ImageSelectorActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.SIZE + " >0 " + "AND " + MediaStore.Images.Media.MIME_TYPE + " =? " + "OR " + MediaStore.Images.Media.MIME_TYPE + " =? ", new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_ADDED + " DESC");
                            }

                            @Override
                            public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
                                // A null cursor leaves both adapters untouched.
                                if (data != null) {
                                    ArrayList<Image> images = new ArrayList<>();
                                    ArrayList<Folder> folders = new ArrayList<>();
                                    // An empty cursor still fills both adapters, so the camera tile
                                    // shows on its own.
                                    if (data.getCount() > 0) {
                                        data.moveToFirst();
                                        do {
                                            String path = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                                            String name = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                                            long dateTime = data.getLong(data.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED));

                                            // Skips rows whose path is empty, whose file no longer
                                            // exists on disk, or whose path starts with the
                                            // /storage/emulated/999/ prefix.
                                            if (!TextUtils.isEmpty(path) && new File(path).exists() && !path.startsWith("/storage/emulated/999/")) {
                                                //get image
                                                Image image = null;
                                                // A row without a display name is not listed in the
                                                // grid nor in a folder.
                                                if (!TextUtils.isEmpty(name)) {
                                                    image = new Image(path, name, dateTime);
                                                    images.add(image);
                                                }

                                                //get folder
                                                File folderFile = new File(path).getParentFile();
                                                // Folders are keyed by the image's parent directory.
                                                // The first image met in a directory becomes that
                                                // folder's cover, and given the sort order it is the
                                                // newest one there.
                                                if (image != null && folderFile != null && folderFile.exists()) {
                                                    String fp = folderFile.getAbsolutePath();
                                                    Folder f = findFolder(folders, fp);
                                                    if (f == null) {
                                                        f = new Folder(folderFile.getName(), fp, image);
                                                        // The aggregate entry is inserted just before the
                                                        // first real folder, so it sits at index 0 whenever
                                                        // any folder exists. It takes the newest listed
                                                        // image as its cover, and FolderAdapter treats row 0
                                                        // as the all-images view.
                                                        if (folders.size() <= 0) {
                                                            folders.add(new Folder("全部图片", "", image));
                                                        }
                                                        folders.add(f);
                                                    }
                                                    // Every listed image lands in exactly one folder,
                                                    // its parent directory.
                                                    f.getImages().add(image);
                                                }

                                            }
                                        } while (data.moveToNext());
                                    }

                                    // Resets the grid to the camera tile alone, then appends the
                                    // loaded images after it; the folder list is replaced whole.
                                    mAdapter.addCameraItem();
                                    mAdapter.addItems(images);
                                    mFolderAdapter.setItems(folders);
                                }
                            }

                            @Override
                            public void onLoaderReset(@NonNull Loader<Cursor> loader) {

                            }
                        });
                    }
                });
    }

    /**
     * Wraps a single path in a one-element list under EXTRA_RESULT, so the caller reads it the
     * same way as a multi pick, then closes the screen.
     */
    public void onSingleImageSelected(String path) {
        Intent intent = new Intent();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        intent.putStringArrayListExtra(EXTRA_RESULT, paths);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void showCameraAction() {
        // Asks for the camera permission when the tile is tapped. A denial only shows a toast and
        // leaves the grid open.
        PermissionHelper.newRequest(this)
                .setPermissions(new String[]{Manifest.permission.CAMERA})
                .requestWithCallback(new PermissionHelper.PermissionCallback() {

                    @Override
                    public void onPermissionDenied(int requestCode, List<String> deniedPermissions) {
                        ToastUtils.showToast(ImageSelectorActivity.this, R.string.image_selector_permission_camera);
                    }

                    @Override
                    public void onPermissionGranted(int requestCode, List<String> grantedPermissions) {
                        // 跳转到系统照相机
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Proceeds only if some app can handle the capture intent; otherwise a
                        // toast reports that no camera is available.
                        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                            // 设置系统相机拍摄照片完成后图片文件的存放地址
                            try {
                                File dir = StorageUtils.getImageCacheDir(ImageSelectorActivity.this);
                                // createTempFile adds a generated part between the IMG_ prefix and
                                // the .jpg suffix and creates a new file, so repeated captures do
                                // not overwrite each other in the image cache directory.
                                mTempFile = File.createTempFile("IMG_", ".jpg", dir);
                            } catch (IOException e) {
                                LogUtils.logError(e, e.getMessage());
                            }
                            if (mTempFile != null && mTempFile.exists()) {
                                // The camera app writes the full image into this file URI, which
                                // is why onActivityResult reads mTempFile rather than the returned
                                // Intent.
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriUtils.getUri(getBaseContext(), mTempFile));
                                startActivityForResult(cameraIntent, REQUEST_CAMERA);
                            } else {
                                ToastUtils.showToast(ImageSelectorActivity.this, R.string.image_selector_error_image_not_exist);
                            }
                        } else {
                            ToastUtils.showToast(ImageSelectorActivity.this, R.string.image_selector_msg_no_camera);
                        }
                    }
                });
    }

    /**
     * Refreshes the done button: it is enabled only with at least one selection, and its text is
     * built from the done label, the selection count and maxCount. For example, with 2 of 9 chosen
     * the label is followed by the format arguments "2" and "9".
     */
    public void updateDoneText() {
        if (mTitleRightText != null) {
            int size = 0;
            if (mAdapter != null && mAdapter.getSelectedPaths().size() > 0) {
                mTitleRightText.setEnabled(true);
                size = mAdapter.getSelectedPaths().size();
            } else {
                mTitleRightText.setEnabled(false);
            }
            mTitleRightText.setText(getString(R.string.image_selector_action_button_string, getString(R.string.image_selector_action_done), "" + size, "" + mAdapter.getMaxCount()));
        }
    }

    /**
     * Grid adapter holding both the camera tile and the image rows, told apart by the Image camera
     * flag. The selection is a list of paths rather than positions, so it survives the grid being
     * refilled when another folder is chosen.
     */
    class ImageAdapter extends BannerDataAdapter<Image> {
        private boolean showCamera;
        private boolean multiMode;
        private int maxCount;
        private ArrayList<String> selectedPaths;

        public ImageAdapter(ImageSelectorActivity activity, boolean showCamera, boolean multiMode, int maxCount, ArrayList<String> selectedPaths) {
            super(activity);
            this.showCamera = showCamera;
            this.multiMode = multiMode;
            this.maxCount = maxCount;
            this.selectedPaths = selectedPaths;

            // Each item goes to the binder whose isForViewType matches: camera items to the first,
            // all others to the second.
            addItemBinder(new CameraItemDelegate());
            addItemBinder(new ImageItemDelegate());
        }

        public boolean isMultiMode() {
            return multiMode;
        }

        public boolean isShowCamera() {
            return showCamera;
        }

        /**
         * The data becomes just the camera tile, or empty with the camera off, and callers append
         * images after it.
         */
        public void addCameraItem() {
            setItems(isShowCamera() ? Arrays.asList(new Image("", "", 0, true)) : null);
        }

        /**
         * Adds each given path to the selection when a loaded item equals an Image built from that
         * path alone, then redraws every row. Paths not matched in the grid are ignored.
         */
        public void restoreSelection(ArrayList<String> selectedPaths) {
            for (int i = 0; selectedPaths != null && i < selectedPaths.size(); i++) {
                if (getItems() != null && getItems().contains(new Image(selectedPaths.get(i), "", 0))) {
                    getSelectedPaths().add(selectedPaths.get(i));
                }
            }
            notifyDataSetChanged();
        }

        public int getMaxCount() {
            return maxCount;
        }

        public ArrayList<String> getSelectedPaths() {
            return selectedPaths;
        }

        /**
         * Flips the path's membership in the selection, redraws that row and refreshes the done
         * button. position must be the item's adapter position, otherwise another row is redrawn.
         */
        public void toggleSelection(Image item, int position) {
            if (getSelectedPaths().contains(item.getPath())) {
                getSelectedPaths().remove(item.getPath());
            } else {
                getSelectedPaths().add(item.getPath());
            }
            notifyItemChanged(position);
            updateDoneText();
        }

        /**
         * Binds the camera tile, which launches a capture unless the selection is already full.
         */
        public class CameraItemDelegate implements ItemBinder<Image> {

            @Override
            public int getLayoutId() {
                return R.layout.image_selector_item_camera;
            }

            @Override
            public boolean isForViewType(Image t, int position) {
                return t.isCamera();
            }

            @Override
            public void convert(BannerIndicatorViewHolder holder, final Image t, int position) {
                if (t != null) {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ClickGuard.isFastDoubleClick()) {
                                return;
                            }
                            // A full selection blocks capturing, because in multi mode
                            // onActivityResult selects the new photo automatically. In single mode
                            // the selection stays empty, so this only blocks when maxCount is 0.
                            if (maxCount == getSelectedPaths().size()) {
                                ToastUtils.showToast(activity, String.format(activity.getString(R.string.image_selector_msg_amount_limit), "" + maxCount));
                            } else {
                                showCameraAction();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Binds an image cell: a thumbnail, a checkmark shown only in multi mode, and a mask plus
         * the selected icon when its path is in the selection.
         */
        public class ImageItemDelegate implements ItemBinder<Image> {

            @Override
            public int getLayoutId() {
                return R.layout.image_selector_item_image;
            }

            @Override
            public boolean isForViewType(Image t, int position) {
                return !t.isCamera();
            }

            @Override
            public void convert(BannerIndicatorViewHolder holder, final Image t, final int position) {
                if (t != null) {
                    ImageLoader.with(activity)
                            .load(t.getPath())
                            .centerCrop()
                            .into(((ImageView) holder.getView(R.id.image_selector_item_image_image)));

                    boolean multiMode = isMultiMode();
                    holder.setVisibility(R.id.image_selector_item_image_checkmark, multiMode ? View.VISIBLE : View.GONE);
                    holder.setVisibility(R.id.image_selector_item_image_mask, getSelectedPaths().contains(t.getPath()) ? View.VISIBLE : View.GONE);
                    holder.setImageResource(R.id.image_selector_item_image_checkmark, getSelectedPaths().contains(t.getPath()) ? R.drawable.image_selector_btn_selected : R.drawable.image_selector_btn_normal);

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ClickGuard.isFastDoubleClick()) {
                                return;
                            }
                            // Single mode returns the tapped path at once. In multi mode a tap is
                            // refused only when the selection is full and this image is not part
                            // of it, so deselecting still works at the limit. With maxCount 3 and
                            // three chosen, tapping a chosen image drops the count to 2, while
                            // tapping another shows the limit toast.
                            if (!multiMode) {
                                onSingleImageSelected(t.getPath());
                            } else if (maxCount == getSelectedPaths().size() && !getSelectedPaths().contains(t.getPath())) {
                                ToastUtils.showToast(activity, String.format(activity.getString(R.string.image_selector_msg_amount_limit), "" + maxCount));
                            } else {
                                toggleSelection(t, position);
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * Folder list adapter; row 0 is the aggregate all-images entry built in onLoadFinished.
     */
    class FolderAdapter extends SingleTypeAdapter<Folder> {
        /**
         * Row that shows the indicator. It starts at 0, so the all-images entry is marked before
         * any tap.
         */
        private int selectedPosition = 0;

        public FolderAdapter(EasyActivity activity) {
            super(activity, R.layout.image_selector_folder_item);
        }

        @Override
        public void convert(BannerIndicatorViewHolder holder, final Folder t, final int position) {
            if (t != null) {
                holder.setText(R.id.image_selector_folder_item_name, t.getName());
                // The all-images row hides its count. Other rows show their image count, or "*"
                // when the folder has no image list.
                holder.setVisibility(R.id.image_selector_folder_item_size, position == 0 ? View.GONE : View.VISIBLE);
                holder.setVisibility(R.id.image_selector_folder_item_indicator, position == selectedPosition ? View.VISIBLE : View.INVISIBLE);

                if (t.getImages() != null) {
                    holder.setText(R.id.image_selector_folder_item_size, t.getImages().size() + activity.getString(R.string.image_selector_photo_unit));
                } else {
                    holder.setText(R.id.image_selector_folder_item_size, "*" + activity.getString(R.string.image_selector_photo_unit));
                }

                if (t.getCover() != null) {
                    ImageLoader.with(activity)
                            .load(new File(t.getCover().getPath()))
                            .centerCrop()
                            .into(((ImageView) holder.getView(R.id.image_selector_folder_item_cover)));
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickGuard.isFastDoubleClick()) {
                            return;
                        }
                        // Redraws both the previously and the newly selected rows so that only one
                        // indicator shows.
                        int pre = selectedPosition;
                        selectedPosition = position;
                        FolderAdapter.this.notifyItemChanged(pre);
                        FolderAdapter.this.notifyItemChanged(position);

                        // Row 0 refills the grid with the images of all folders joined in list
                        // order; other rows refill it with just that folder's images. Both start
                        // with the camera tile, and then the panel slides closed.
                        if (position == 0) {
                            mAdapter.addCameraItem();
                            ArrayList<Image> allImages = new ArrayList<>();
                            for (int i = 0; i < getItems().size(); i++) {
                                allImages.addAll(FolderAdapter.this.getItem(i).getImages());
                            }
                            mAdapter.addItems(allImages);
                        } else {
                            mAdapter.addCameraItem();
                            mAdapter.addItems(t.getImages());
                        }
                        mFolderRecyclerView.startAnimation(AnimationUtils.loadAnimation(ImageSelectorActivity.this, R.anim.easy_push_bottom_out));
                        mFolderRecyclerView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
