/*
 * Screen for adding, editing or deleting one address, in two modes picked by addressType. Type 1
 * shows receiver, phone and area fields for a physical address, while any other value keeps only a
 * title and a detail field. The address to edit arrives as JSON in the "address" extra. Without it
 * the screen adds a new address whose type comes from the "addressType" extra, defaulting to 1.
 * The area is picked in ChooseAreaActivity and stored as province, city and county joined by
 * spaces in one text view, which onConfirmClick splits back into three parts. Every request shows
 * a loading dialog and routes success or failure to onEventMainThread, which dismisses it and
 * finishes with RESULT_OK on code 0.
 */
package cn.drabevex.android.user.address;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.android.choosearea.ChooseAreaActivity;
import cn.drabevex.android.sharetoken.ShareTokenActivity;

import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiBaseResult;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.util.regex.RegexUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.functions.Consumer;

public class AddressEditActivity extends ShareTokenActivity implements View.OnClickListener {
    private TitleBar mTitleBar;
    private EditText mTitleEdit;
    private EditText mReceiverEdit;
    private EditText mPhoneEdit;
    private TextView mChooseAreaText;
    private TextView mAddressTitle;
    private EditText mAddressEdit;

    private View mReceiverLayout;
    private View mPhoneLayout;
    private View mChooseAreaLayout;

    /**
     * Non-null means edit mode. Its address id also decides whether confirm updates or adds.
     */
    private Address mAddress;
    /**
     * Set once in onCreate: 1 means physical address, any other value is the account-style form
     * without receiver, phone or area.
     */
    private int addressType;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK reply from the area picker is used. The three parts are joined with single
        // spaces, the format onConfirmClick splits on.
        if (requestCode == ChooseAreaActivity.REQUEST_CHOOSE_COUNTY && resultCode == Activity.RESULT_OK) {
            mChooseAreaText.setText(data.getStringExtra("province") + " " + data.getStringExtra("city") + " " + data.getStringExtra("county"));
        }
    }

    public void onChooseAreaClick(View view) {
        Analytics.onEvent(AddressEditActivity.this, "ADDRESS_EDIT", "ADDRESS_EDIT_CHOOSE_AREA");
        // The request code is what lets onActivityResult recognise the picker's reply.
        EasyTypeAction.performAction(this, "", "class", "cn.drabevex.android.choosearea.ChooseAreaActivity", "", ChooseAreaActivity.REQUEST_CHOOSE_COUNTY);
    }


    @Override
    public void onClick(View v) {
        // The double-click guard covers both buttons, so a quick second tap on confirm can't send
        // a second request.
        if (ClickGuard.isFastDoubleClick()) return;
        if (v.getId() == R.id.address_edit_confirm) {
            onConfirmClick(v);
        } else if (v.getId() == R.id.address_edit_choose_area) {
            onChooseAreaClick(v);
        }
    }

    public void onConfirmClick(View view) {
        Analytics.onEvent(AddressEditActivity.this, "ADDRESS_EDIT", "ADDRESS_EDIT_CONFIRM");
        String title = mTitleEdit.getText().toString();
        String receiver = mReceiverEdit.getText().toString();
        String phone = mPhoneEdit.getText().toString();
        String chooseArea = mChooseAreaText.getText().toString();
        String addressDetail = mAddressEdit.getText().toString();
        // Physical addresses are validated field by field. Only the first empty field gets an
        // error and focus, and the phone pattern is checked only after every field is filled.
        if (addressType == 1) {
            boolean pass = false;
            if (TextUtils.isEmpty(receiver)) {
                mReceiverEdit.setError(getString(R.string.address_edit_tips_input_recevier));
                mReceiverEdit.requestFocus();
            } else if (TextUtils.isEmpty(phone)) {
                mPhoneEdit.setError(getString(R.string.address_edit_tips_input_phone));
                mPhoneEdit.requestFocus();
            } else if (TextUtils.isEmpty(chooseArea)) {
                mChooseAreaText.setError(getString(R.string.address_edit_tips_input_choose_area));
                mChooseAreaText.requestFocus();
            } else if (TextUtils.isEmpty(addressDetail)) {
                mAddressEdit.setError(getString(R.string.address_edit_address_detail_hint));
                mAddressEdit.requestFocus();
            } else {
                if (RegexUtils.isPhone(phone)) {
                    pass = true;
                } else {
                    mPhoneEdit.setError(getString(R.string.address_edit_tips_input_phone_match));
                    mPhoneEdit.requestFocus();
                }
            }
            if (pass) {
                // The area text is split on spaces into province, city and county; for example "P
                // C D" gives areas[0]="P", areas[1]="C", areas[2]="D".
                String[] areas = chooseArea.split(" ");
                LoadingDialogFragment.newInstance().text(R.string.tips_submitting).show(this);
                // An address with an id is updated. An address without one, including an edit-mode
                // address lacking an id, is added as new with the current addressType.
                if (mAddress != null && !TextUtils.isEmpty(mAddress.getAddressId())) {
                    AddressApi.updateAddress(this, mAddress.getAddressId(), title, receiver, phone, areas[0], areas[1], areas[2], addressDetail).observeToEasyBase().subscribe(new Consumer<ApiBaseResult>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull ApiBaseResult apiBaseResult) throws Exception {
                            onEventMainThread(apiBaseResult);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                            // Network or stream errors become a code -1 result carrying the
                            // throwable's message, so success and failure end in the same handler.
                            onEventMainThread(new ApiBaseResult(-1, throwable.getMessage()));
                        }
                    });
                } else {
                    AddressApi.addAddress(this, addressType, title, receiver, phone, areas[0], areas[1], areas[2], addressDetail).observeToEasyBase().subscribe(new Consumer<ApiBaseResult>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull ApiBaseResult apiBaseResult) throws Exception {
                            onEventMainThread(apiBaseResult);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                            onEventMainThread(new ApiBaseResult(-1, throwable.getMessage()));
                        }
                    });
                }
            }
        } else {
            // The account-style form needs only the detail field. A missing value shows a toast
            // instead of a field error.
            boolean pass = false;
            if (TextUtils.isEmpty(addressDetail)) {
                ToastUtils.showToast(this, R.string.address_edit_address_detail_virual_hint);
            } else {
                pass = true;
            }
            if (pass) {
                LoadingDialogFragment.newInstance().text(R.string.tips_submitting).show(this);
                if (mAddress != null && !TextUtils.isEmpty(mAddress.getAddressId())) {
                    // Receiver, phone, province, city and county are sent as empty strings, while
                    // the title is still sent as typed.
                    AddressApi.updateAddress(this, mAddress.getAddressId(), title, "", "", "", "", "", addressDetail).observeToEasyBase().subscribe(new Consumer<ApiBaseResult>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull ApiBaseResult apiBaseResult) throws Exception {
                            onEventMainThread(apiBaseResult);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                            onEventMainThread(new ApiBaseResult(-1, throwable.getMessage()));
                        }
                    });
                } else {
                    AddressApi.addAddress(this, addressType, title, "", "", "", "", "", addressDetail).observeToEasyBase().subscribe(new Consumer<ApiBaseResult>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull ApiBaseResult apiBaseResult) throws Exception {
                            onEventMainThread(apiBaseResult);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                            onEventMainThread(new ApiBaseResult(-1, throwable.getMessage()));
                        }
                    });
                }
            }
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String addressStr = getIntent().getStringExtra("address");
        if (!TextUtils.isEmpty(addressStr)) {
            // The address JSON is parsed before the layout is set, so the fields below can be
            // filled straight away.
            mAddress = JsonUtils.fromJson(addressStr, Address.class);
        }
        setContentView(R.layout.address_edit_activity);
        mTitleBar = ViewUtils.findActivityView(this, R.id.titlebar);
        mTitleEdit = ViewUtils.findActivityView(this, R.id.address_edit_title);
        mReceiverEdit = ViewUtils.findActivityView(this, R.id.address_edit_receiver);
        mPhoneEdit = ViewUtils.findActivityView(this, R.id.address_edit_phone);
        mChooseAreaText = ViewUtils.findActivityView(this, R.id.address_edit_choose_area);
        mAddressTitle = ViewUtils.findActivityView(this, R.id.address_edit_address_title);
        mAddressEdit = ViewUtils.findActivityView(this, R.id.address_edit_address_detail);
        mReceiverLayout = ViewUtils.findActivityView(this, R.id.address_edit_receiver_layout);
        mPhoneLayout = ViewUtils.findActivityView(this, R.id.address_edit_phone_layout);
        mChooseAreaLayout = ViewUtils.findActivityView(this, R.id.address_edit_choose_area_layout);
        // The area text view and the confirm button share this activity as listener; onClick
        // dispatches on the view id.
        ViewUtils.setOnClickListener(this, R.id.address_edit_choose_area, this);
        ViewUtils.setOnClickListener(this, R.id.address_edit_confirm, this);

        if (mAddress != null) {
            addressType = mAddress.getAddressType();
            mTitleBar.setTitle(R.string.address_edit_update_title);
            mReceiverEdit.setText(mAddress.getName() + "");
            mPhoneEdit.setText(mAddress.getPhone() + "");
            // The area is shown in the same space-separated form the picker writes, so confirming
            // without re-picking still splits into three parts.
            mChooseAreaText.setText(mAddress.getProvince() + " " + mAddress.getCity() + " " + mAddress.getCounty());
            mAddressEdit.setText(mAddress.getAddress() + "");
            if (addressType == 1) {
                // An empty saved title falls back to a default label that depends on the address
                // type.
                mTitleEdit.setText(TextUtils.isEmpty(mAddress.getTitle()) ? "实物地址" : mAddress.getTitle() + "");
            } else {
                mTitleEdit.setText(TextUtils.isEmpty(mAddress.getTitle()) ? "虚拟账号" : mAddress.getTitle() + "");
            }
            // The delete item is added only in edit mode and deletes by the current address id.
            // Its result goes through the same handler, so success also finishes the screen.
            mTitleBar.addRightItem(new TitleBar.BaseTitleItem(getString(R.string.button_delete)) {
                @Override
                public void onAction(View v) {
                    LoadingDialogFragment.newInstance().text(R.string.tips_deleting).show(AddressEditActivity.this);
                    AddressApi.deleteAddress(AddressEditActivity.this, mAddress.getAddressId()).observeToEasyBase().subscribe(new Consumer<ApiBaseResult>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull ApiBaseResult apiBaseResult) throws Exception {
                            onEventMainThread(apiBaseResult);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                            onEventMainThread(new ApiBaseResult(-1, throwable.getMessage()));
                        }
                    });
                }
            });
        } else {
            // The extra is read as a string and parsed, so it must hold a number; without the
            // extra the type is 1.
            addressType = Integer.parseInt(getIntent().hasExtra("addressType") ? getIntent().getStringExtra("addressType") : "1");
            mTitleBar.setTitle(R.string.address_edit_add_title);
            if (addressType == 1) {
                mTitleEdit.setText("实物地址");
            } else {
                mTitleEdit.setText("虚拟账号");
            }
        }

        // The field layout is switched after both branches, so add and edit modes show the same
        // fields for the same type.
        if (addressType == 1) {
            mAddressTitle.setText(R.string.address_edit_address_detail);
            mAddressEdit.setHint(R.string.address_edit_address_detail_hint);
            mReceiverLayout.setVisibility(View.VISIBLE);
            mPhoneLayout.setVisibility(View.VISIBLE);
            mChooseAreaLayout.setVisibility(View.VISIBLE);
        } else {
            mAddressTitle.setText(R.string.address_edit_address_detail_virual);
            mAddressEdit.setHint(R.string.address_edit_address_detail_virual_hint);
            mReceiverLayout.setVisibility(View.GONE);
            mPhoneLayout.setVisibility(View.GONE);
            mChooseAreaLayout.setVisibility(View.GONE);
        }

        mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));
    }

    public void onEventMainThread(ApiBaseResult result) {
        // Replies can arrive after the screen has closed; returning early avoids touching its
        // dialog or result.
        if (IntentUtils.isActivityFinished(this)) return;
        LoadingDialogFragment.dismissCurrent(this);
        // On code 0 the server message is toasted, RESULT_OK is set and the screen closes. On any
        // other code the message is only logged, the dialog is dismissed and the user stays on the
        // form.
        if (result.code == 0) {
            ToastUtils.showToast(this, result.message + "");
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            LogUtils.logDebug(result.message + "");

        }
    }

}
