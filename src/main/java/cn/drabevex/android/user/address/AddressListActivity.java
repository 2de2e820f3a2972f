/*
 * Shows the logged-in user's addresses of one type in a pull-to-refresh list, and either returns a
 * tapped address to the caller or opens it for editing. onInitData checks the network and calls
 * onRefresh, which requests listAddresses and routes both success and failure into
 * onEventMainThread, which hands them to the adapter's showResult. The add button and the edit
 * actions start AddressEditActivity with REQUEST_ADDRESS_EDIT, and a RESULT_OK from it triggers
 * another refresh. choose and addressType are read once from intent extras in onCreate and then
 * steer the title, the add button and what a row tap does.
 */
package cn.drabevex.android.user.address;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import cn.drabevex.android.R;
import cn.drabevex.android.sharetoken.ShareTokenActivity;
import cn.drabevex.android.user.UserManager;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

public class AddressListActivity extends ShareTokenActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code for every launch of AddressEditActivity, whether adding or editing;
     * onActivityResult matches it to know the editor has finished.
     */
    public final static int REQUEST_ADDRESS_EDIT = 20061;

    // 1: the list is opened to pick an address and return it
    private int choose;
    /**
     * Sent to listAddresses and read by the add button: 1 or 2 fixes the type of a new address,
     * while any other value, such as the default 0, makes the user choose one.
     */
    private int addressType;

    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private TitleBar mTitleBar;

    private AddressAdapter mAdapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the editor reloads; a cancelled edit leaves the list as it
        // is. The spinner is turned on by hand because this reload is not started by a pull.
        if (requestCode == REQUEST_ADDRESS_EDIT && resultCode == RESULT_OK) {
            mRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras must be numeric String extras: a missing extra falls back to choose 1 and
        // addressType 0, while a present extra that is not a numeric string makes parseInt throw.
        choose = Integer.parseInt(getIntent().hasExtra("choose") ? getIntent().getStringExtra("choose") : "1");
        addressType = Integer.parseInt(getIntent().hasExtra("addressType") ? getIntent().getStringExtra("addressType") : "0");

        setContentView(R.layout.common_list_recyclerview_activity);
        mLoadingLayout = (LoadingLayout) ViewUtils.findActivityView(this, R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewUtils.findActivityView(this, R.id.refresh_layout);
        mTitleBar = (TitleBar) ViewUtils.findActivityView(this, R.id.titlebar);
        mRecyclerView = (RecyclerView) ViewUtils.findActivityView(this, R.id.swipe_target);

        if (choose == 1) {
            mTitleBar.setTitle(R.string.address_list_choose_title);
        } else {
            mTitleBar.setTitle(R.string.address_list_title);
        }
        mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));
        mTitleBar.addRightItem(new TitleBar.BaseTitleItem(R.drawable.ic_action_add) {
            @Override public void onAction(View v) {
                showChooseAddressTypeDialog();
            }
        });

        mAdapter = new AddressAdapter(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        // Registering the activity as the listener makes a pull gesture call onRefresh.
        mRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Common sink for both the success and the failure path of onRefresh. It returns early once
     * the activity is finishing, so no view is touched after finish; otherwise it hands code,
     * message and data to showResult together with a retry listener that restarts onInitData.
     */
    public void onEventMainThread(final ApiListResult<Address> listResult) {
        if (IntentUtils.isActivityFinished(this)) {
            return;
        }

        mAdapter.showResult(this, mLoadingLayout, mRefreshLayout, mRecyclerView, listResult.code, listResult.message, listResult.data, 1, new View.OnClickListener() {
            @Override public void onClick(View v) {
                onInitData();
            }
        });
    }

    @Override
    public void onInitData() {
        // Without network no request is made; the loading layout shows the no-network text, and
        // its retry click calls onInitData again, repeating the check. With network, the loading
        // view is shown before the request starts.
        if (NetworkUtils.isNetworkAvailable(this)) {
            mLoadingLayout.showLoading("");
            onRefresh();
        } else {
            mLoadingLayout.showError(getString(R.string.tips_no_network), new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onInitData();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a spinner left running when the screen goes to the background; the subscription is
        // not disposed, so a request still in flight still reaches onEventMainThread.
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        if (IntentUtils.isActivityFinished(this)) {
            return;
        }

        // A request is made only when requireLoginUser returns a user; on null the spinner is
        // switched off so a pull does not spin forever, and the list stays unchanged.
        if (UserManager.requireLoginUser(this) != null) {
            // observeToEasyList parses the response into an ApiListResult of Address, and the
            // success consumer forwards it to onEventMainThread unchanged.
            AddressApi.listAddresses(AddressListActivity.this, addressType).observeToEasyList(Address.class).subscribe(new Consumer<ApiListResult<Address>>() {
                @Override public void accept(@NonNull ApiListResult<Address> listResult) throws Exception {
                    onEventMainThread(listResult);
                }
            }, new Consumer<Throwable>() {
                @Override public void accept(@NonNull Throwable throwable) throws Exception {
                    // A failure becomes a result with code -1, the throwable's message and no
                    // data, so showResult can show an error with its retry action.
                    onEventMainThread(new ApiListResult<>(-1, throwable.getMessage(), null, null));
                }
            });
        } else {
            mRefreshLayout.setRefreshing(false);
        }
    }

    public void showChooseAddressTypeDialog() {
        // A fixed address type opens the editor directly, otherwise the user picks one
        if (addressType >= 1 && addressType <= 2) {
            Analytics.onEvent(this, "ADDRESS_LIST", "ADDRESS_LIST_ADD_" + addressType);
            EasyTypeAction.performAction(AddressListActivity.this, "", "class", "cn.drabevex.android.user.address.AddressEditActivity", "addressType=" + addressType, REQUEST_ADDRESS_EDIT);
        } else {
            // Dialog item 0 maps to type 1 and item 1 to type 2. For example, with the default
            // addressType 0, picking the second item logs ADDRESS_LIST_ADD_2 and opens the editor
            // with addressType=2; any other index does nothing.
            String[] items = {
                    getString(R.string.tips_address_add_dialog_type_1),
                    getString(R.string.tips_address_add_dialog_type_2)
            };
            EasyAlertDialogFragment.newInstance().title(R.string.tips_address_add_dialog_title).items(items, new EasyAlertDialogFragment.ClickListener() {
                @Override
                public void onClick(EasyAlertDialogFragment dialogFragment, int which) {
                    if (which == 0) {
                        Analytics.onEvent(AddressListActivity.this, "ADDRESS_LIST", "ADDRESS_LIST_ADD_1");
                        EasyTypeAction.performAction(AddressListActivity.this, "", "class", "cn.drabevex.android.user.address.AddressEditActivity", "addressType=1", REQUEST_ADDRESS_EDIT);
                    } else if (which == 1) {
                        Analytics.onEvent(AddressListActivity.this, "ADDRESS_LIST", "ADDRESS_LIST_ADD_2");
                        EasyTypeAction.performAction(AddressListActivity.this, "", "class", "cn.drabevex.android.user.address.AddressEditActivity", "addressType=2", REQUEST_ADDRESS_EDIT);
                    }
                }
            }).show(this);
        }
    }

    /**
     * Binds one Address per row from address_list_item; it reads the activity's choose field, so
     * rows act differently in picking mode.
     */
    class AddressAdapter extends SingleTypeAdapter<Address> {
        public AddressAdapter(EasyActivity activity) {
            super(activity, R.layout.address_list_item);
        }

        @Override
        public void convert(BannerIndicatorViewHolder holder, final Address address, int position) {
            if (address != null) {
                // Type 1 shows name, phone and the full address from province to street; every
                // other type, not only 2, is shown as an account whose value is kept in the
                // address field. An empty title falls back to a fixed label for each type.
                if (address.getAddressType() == 1) {
                    holder.setText(R.id.address_list_item_title, TextUtils.isEmpty(address.getTitle()) ? "实物地址" : "" + address.getTitle());
                    holder.setImageResource(R.id.address_list_item_img, R.drawable.address_type_1);
                    holder.setText(R.id.address_list_item_address_detail, "姓名：" + address.getName());
                    holder.appendText(R.id.address_list_item_address_detail, "\n手机：" + address.getPhone());
                    holder.appendText(R.id.address_list_item_address_detail, "\n地址：" + AddressFormatter.getFullAddress(address));
                } else {
                    holder.setText(R.id.address_list_item_title, TextUtils.isEmpty(address.getTitle()) ? "虚拟账号" : "" + address.getTitle());
                    holder.setImageResource(R.id.address_list_item_img, R.drawable.address_type_2);
                    holder.setText(R.id.address_list_item_address_detail, "账号：" + address.getAddress());
                }

                // The edit button is focusable only in picking mode, and its click acts only then;
                // in the other mode a row tap already opens the editor, so the button does
                // nothing.
                holder.setFocusable(R.id.address_list_item_edit, choose == 1);
                holder.setOnClickListener(R.id.address_list_item_edit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ClickGuard drops a second tap that comes in quick succession, so the
                        // editor is not opened twice.
                        if (ClickGuard.isFastDoubleClick()) {
                            return;
                        }
                        if (choose == 1) {
                            Analytics.onEvent(activity, "ADDRESS_LIST_ITEM_CLICK", "ADDERSS_EDIT");
                            // The address goes to the editor as JSON in an address=... argument; a
                            // successful save comes back through onActivityResult and refreshes
                            // the list.
                            EasyTypeAction.performAction(AddressListActivity.this, "", "class", "cn.drabevex.android.user.address.AddressEditActivity", "address=" + JsonUtils.toJson(address), REQUEST_ADDRESS_EDIT);
                        }
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickGuard.isFastDoubleClick()) {
                            return;
                        }
                        // In picking mode a row tap hands the address back as a JSON string extra
                        // named address with RESULT_OK and closes the list; otherwise it opens the
                        // same editor as the edit button.
                        if (choose == 1) {
                            Analytics.onEvent(activity, "ADDRESS_LIST_ITEM_CLICK", "ADDERSS_CHOOSE");
                            setResult(RESULT_OK, new Intent().putExtra("address", JsonUtils.toJson(address)));
                            finish();
                        } else {
                            Analytics.onEvent(activity, "ADDRESS_LIST_ITEM_CLICK", "ADDERSS_EDIT");
                            EasyTypeAction.performAction(AddressListActivity.this, "", "class", "cn.drabevex.android.user.address.AddressEditActivity", "address=" + JsonUtils.toJson(address), REQUEST_ADDRESS_EDIT);
                        }
                    }
                });
            }
        }
    }
}
