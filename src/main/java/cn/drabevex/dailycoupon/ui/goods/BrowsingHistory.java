/*
 * Keeps a newest-first list of viewed goods on local storage. The list is one file of item ids
 * joined by semicolons, and each viewed goods is saved as JSON in its own file named after its
 * item id. Adding moves or inserts an id at the front and saves the JSON, removing drops an id,
 * reading rebuilds Goods objects in list order, and clearing empties the id list.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.content.Context;
import android.text.TextUtils;

import com.dalviria.easyandroid.util.file.FileUriUtils;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrowsingHistory {

    /**
     * Key for the id list file, passed through StorageUtils.toFileName like the per-item file
     * names.
     */
    public static final String browsingHistoryKey = "BROWSING_HISTORY";

    public static void addBrowsingHistory(Context context, Goods goods) {
        File browsingHistoryFile = new File(StorageUtils.getStoragePath(context) + File.separator + StorageUtils.toFileName(browsingHistoryKey));
        String browsingHistory = FileUriUtils.readString(context, browsingHistoryFile);
        if(TextUtils.isEmpty(browsingHistory)) {
            browsingHistory = "";
        }
        // Prefixing a semicolon lets the first id match ';id;' like the others, so an id that only
        // contains this one as a substring is not matched. For 'a;b;c;' and id b, ';a;b;c;'
        // becomes ';a;c;' and substring(1) gives 'a;c;'.
        if((";" + browsingHistory).contains(";" + goods.getItemId() + ";")) {
            browsingHistory = (";" + browsingHistory).replace(";" + goods.getItemId() + ";", ";").substring(1);
        }
        String[] browsingHistoryArray = browsingHistory.split(";");
        // Keeping at most 99 older ids caps the list at 100 once the new id is put in front.
        if(browsingHistoryArray != null && browsingHistoryArray.length > 99) {
            browsingHistoryArray = Arrays.copyOfRange(browsingHistoryArray, 0, 99);
        }
        StringBuilder builder = new StringBuilder();
        // The current id is written first, so the file stays newest first; in the example the
        // result is 'b;a;c;'.
        builder.append(goods.getItemId()).append(";");
        for (String itemId : browsingHistoryArray) {
            builder.append(itemId).append(";");
        }
        File newBrowsingHistoryFile = new File(StorageUtils.getStoragePath(context) + File.separator + StorageUtils.toFileName(browsingHistoryKey));
        FileUriUtils.writeString(context, builder.toString(), newBrowsingHistoryFile);

        // A goods viewed again overwrites its earlier JSON snapshot, which is what
        // getBrowsingHistory reads back.
        File goodsFile = new File(StorageUtils.getStoragePath(context) + File.separator + StorageUtils.toFileName(goods.getItemId()));
        FileUriUtils.writeString(context, JsonUtils.toJson(goods), goodsFile);
    }

    public static void removeBrowsingHistory(Context context, Goods goods) {
        File browsingHistoryFile = new File(StorageUtils.getStoragePath(context) + File.separator + StorageUtils.toFileName(browsingHistoryKey));
        String browsingHistory = FileUriUtils.readString(context, browsingHistoryFile);
        if(TextUtils.isEmpty(browsingHistory)) {
            browsingHistory = "";
        }
        // Same removal as in addBrowsingHistory; an id not in the list leaves the text as read,
        // and it is written back unchanged.
        if(!TextUtils.isEmpty(browsingHistory) && (";" + browsingHistory).contains(";" + goods.getItemId() + ";")) {
            browsingHistory = (";" + browsingHistory).replace(";" + goods.getItemId() + ";", ";").substring(1);
        }
        File newBrowsingHistoryFile = new File(StorageUtils.getStoragePath(context) + File.separator + StorageUtils.toFileName(browsingHistoryKey));
        FileUriUtils.writeString(context, browsingHistory, newBrowsingHistoryFile);
    }

    public static List<Goods> getBrowsingHistory(Context context) {
        List<Goods> browsingHistoryList = new ArrayList<Goods>();
        File file = new File(StorageUtils.getStoragePath(context) + File.separator + StorageUtils.toFileName(browsingHistoryKey));
        String browsingHistory = FileUriUtils.readString(context, file);
        if(TextUtils.isEmpty(browsingHistory)) {
            browsingHistory = "";
        }
        String[] browsingHistoryArray = browsingHistory.split(";");
        // Ids are visited in file order, so the result is newest first; an id whose JSON is empty,
        // or parses to no Goods or to one without an item id, is skipped.
        for (String itemId : browsingHistoryArray) {
            File goodsFile = new File(StorageUtils.getStoragePath(context) + File.separator + StorageUtils.toFileName(itemId));
            String goodsJson = FileUriUtils.readString(context, goodsFile);
            if(!TextUtils.isEmpty(goodsJson)) {
                Goods goods = JsonUtils.fromJson(goodsJson, Goods.class);
                if(goods != null && !TextUtils.isEmpty(goods.getItemId())) {
                    browsingHistoryList.add(goods);
                }
            }
        }
        return browsingHistoryList;
    }

    public static void clearBrowsingHistory(Context context) {
        // Only the id list file is overwritten with an empty string; per-item JSON files are not
        // touched.
        File file = new File(StorageUtils.getStoragePath(context) + File.separator + StorageUtils.toFileName(browsingHistoryKey));
        FileUriUtils.writeString(context, "", file);
    }
}
