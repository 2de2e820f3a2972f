/*
 * Robolectric tests for the address list, the address editor and the area chooser, reusing
 * UserJobsTest's login and dialog helpers. Each test starts logged out at a later clock through
 * freshStart. row() waits for a list row with the given text, scrolling the RecyclerView while it
 * looks. tapRow and tapTitleRight move the clock a second before each click, and returnTo hands a
 * finished screen's result back to its opener, since results travel here only by hand.
 */
package cn.drabevex.android.user.address;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.drabevex.android.AppTestCase;
import cn.drabevex.android.R;
import cn.drabevex.android.choosearea.ChooseAreaActivity;

import com.dalviria.easyandroid.util.json.JsonUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static cn.drabevex.android.user.UserJobsTest.freshStart;
import static cn.drabevex.android.user.UserJobsTest.lastDialog;
import static cn.drabevex.android.user.UserJobsTest.login;
import static cn.drabevex.android.user.UserJobsTest.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddressJobsTest extends AppTestCase {

    @Before
    public void loggedOut() {
        freshStart(app);
    }

    /** The row of the list that shows this text. */
    static View row(Activity activity, final String text) throws Exception {
        // Both the address list and the area chooser show their rows in the RecyclerView with id
        // swipe_target.
        final RecyclerView list = activity.findViewById(R.id.swipe_target);
        final View[] row = new View[1];
        // Checks the visible rows for the text; if none has it, scrolls half a screen and returns
        // false so waitFor tries again with newly bound rows.
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (viewText(list.getChildAt(i)).contains(text)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
            return false;
        });
        return row[0];
    }

    static void tapRow(Activity activity, String text) throws Exception {
        View row = row(activity, text);
        // A second of clock time passes before each row click.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        row.performClick();
        idle(100);
    }

    /** The text button of the title bar, right side ("add" on the list, "delete" on the editor). */
    static void tapTitleRight(Activity activity) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ((ViewGroup) activity.findViewById(R.id.titlebar_right_layout)).getChildAt(0).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The address list as a type/action opens it ("class" action, args as text extras). */
    static AddressListActivity addressList(String args) throws Exception {
        Intent intent = new Intent().putExtra("title", "");
        // "a=b&c=d" becomes extras a and c. The split is at the first '=', so a value may contain
        // '='. An empty args string gives one piece without '=' and adds nothing beyond the title.
        for (String pair : args.split("&")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        return start(AddressListActivity.class, intent);
    }

    /** Finishes a screen opened for result, hands its result back to the one that opened it. */
    static void returnTo(Activity opener, Activity opened) {
        // The opened screen's own result code and data are passed back, whether OK or cancelled.
        shadowOf(opener).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    @Test
    public void addAnAddressWithAreaAndPickIt() throws Exception {
        // With no choose extra the list is in pick mode, where a row tap returns that address.
        waitFor(() -> login("13800000002", "12345678").isFinishing());
        final AddressListActivity list = addressList("");
        waitFor(() -> screenText(list).contains("暂无数据"));
        tapTitleRight(list);
        // Item 0 of the add menu is the physical address type, shown as "实物地址".
        tapItem(lastDialog(list), 0);
        final AddressEditActivity edit = startNext();
        assertEquals("实物地址", ((TextView) edit.findViewById(R.id.address_edit_title)).getText().toString());
        type(edit, R.id.address_edit_receiver, "李雷");
        // Ten digits: a phone that fails the format check later.
        type(edit, R.id.address_edit_phone, "1390000123");
        type(edit, R.id.address_edit_address_detail, "文三路90号");
        // the area is required before the phone's format is checked
        tap(edit, R.id.address_edit_confirm);
        assertEquals(edit.getString(R.string.address_edit_tips_input_choose_area), ((TextView) edit.findViewById(R.id.address_edit_choose_area)).getError());

        tap(edit, R.id.address_edit_choose_area);
        final ChooseAreaActivity area = startNext();
        tapRow(area, "浙江省");
        waitFor(() -> screenText(area).contains("浙江省 > 选择城市"));
        tapRow(area, "杭州市");
        waitFor(() -> screenText(area).contains("浙江省 > 杭州市 > 选择区县"));
        tapRow(area, "西湖区");
        // The third step, the county, finishes the chooser with its result.
        assertTrue(area.isFinishing());
        returnTo(edit, area);
        assertEquals("浙江省 杭州市 西湖区", ((TextView) edit.findViewById(R.id.address_edit_choose_area)).getText().toString());

        tap(edit, R.id.address_edit_confirm);
        assertEquals(edit.getString(R.string.address_edit_tips_input_phone_match), ((TextView) edit.findViewById(R.id.address_edit_phone)).getError());
        assertFalse(edit.isFinishing());
        // Eleven digits passes the phone check, and the address is saved.
        type(edit, R.id.address_edit_phone, "13900001234");
        tap(edit, R.id.address_edit_confirm);
        waitFor(() -> edit.isFinishing());
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        returnTo(list, edit);
        // The row shows name, phone and full address on three lines, with the area and the detail
        // joined by spaces.
        assertTrue(viewText(row(list, "李雷")).contains("姓名：李雷\n手机：13900001234\n地址：浙江省 杭州市 西湖区 文三路90号"));

        // in pick mode a tap returns the address
        tapRow(list, "李雷");
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The picked address comes back as JSON in the "address" extra.
        Address picked = JsonUtils.fromJson(shadowOf(list).getResultIntent().getStringExtra("address"), Address.class);
        assertEquals("13900001234", picked.getPhone());
        assertEquals("西湖区", picked.getCounty());
    }

    @Test
    public void accountAddressAddedEditedAndDeleted() throws Exception {
        waitFor(() -> login("demo", "demo1234").isFinishing());
        // choose=0 turns off pick mode, and the list titles itself "我的地址".
        final AddressListActivity list = addressList("choose=0");
        assertEquals("我的地址", screenText(list).split("\n")[0]);
        waitFor(() -> screenText(list).contains("暂无数据"));
        tapTitleRight(list);
        // Item 1 is the virtual-account type, which hides the phone field.
        tapItem(lastDialog(list), 1);
        final AddressEditActivity add = startNext();
        assertEquals("虚拟账号", ((TextView) add.findViewById(R.id.address_edit_title)).getText().toString());
        assertEquals(View.GONE, add.findViewById(R.id.address_edit_phone_layout).getVisibility());
        tap(add, R.id.address_edit_confirm);
        // With the account empty, the editor answers with a toast naming the missing field.
        assertEquals(add.getString(R.string.address_edit_address_detail_virual_hint), ShadowToast.getTextOfLatestToast());
        type(add, R.id.address_edit_address_detail, "alipay@example.com");
        tap(add, R.id.address_edit_confirm);
        waitFor(() -> add.isFinishing());
        returnTo(list, add);

        // outside pick mode a tap opens the editor with the address
        tapRow(list, "账号：alipay@example.com");
        final AddressEditActivity edit = startNext();
        assertEquals("alipay@example.com", ((TextView) edit.findViewById(R.id.address_edit_address_detail)).getText().toString());
        type(edit, R.id.address_edit_address_detail, "13900001234");
        tap(edit, R.id.address_edit_confirm);
        waitFor(() -> edit.isFinishing());
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        returnTo(list, edit);
        // Waits until the row shows the changed account.
        row(list, "账号：13900001234");

        tapRow(list, "账号：13900001234");
        final AddressEditActivity delete = startNext();
        // On an existing address the title button reads "删除" and deletes it.
        assertEquals("删除", viewText(delete.findViewById(R.id.titlebar_right_layout)).trim());
        tapTitleRight(delete);
        waitFor(() -> delete.isFinishing());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        returnTo(list, delete);
        waitFor(() -> screenText(list).contains("暂无数据"));
    }

    @Test
    public void municipalitiesSkipTheCityStep() throws Exception {
        final ChooseAreaActivity beijing = start(ChooseAreaActivity.class, new Intent().putExtra("title", ""));
        waitFor(() -> screenText(beijing).contains("选择省份"));
        tapRow(beijing, "北京市");
        // For a municipality the city step is skipped and its name is used again as the city.
        waitFor(() -> screenText(beijing).contains("北京市 > 选择区县"));
        tapRow(beijing, "朝阳区");
        Intent result = shadowOf(beijing).getResultIntent();
        assertEquals("北京市 北京市 朝阳区", result.getStringExtra("province") + " " + result.getStringExtra("city") + " " + result.getStringExtra("county"));

        final ChooseAreaActivity macau = start(ChooseAreaActivity.class, new Intent().putExtra("title", ""));
        tapRow(macau, "澳门特别行政区");
        waitFor(() -> screenText(macau).contains("澳门特别行政区 > 选择区县"));
        tapRow(macau, "大堂区");
        result = shadowOf(macau).getResultIntent();
        // A special administrative region is handled the same way as a municipality.
        assertEquals("澳门特别行政区 澳门特别行政区 大堂区", result.getStringExtra("province") + " " + result.getStringExtra("city") + " " + result.getStringExtra("county"));
    }
}
