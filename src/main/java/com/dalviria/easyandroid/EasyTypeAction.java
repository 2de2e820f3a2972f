/*
 * Dispatches a loose type, action and args command to one of seven handlers: download, web page,
 * activity class, installed app launch, clipboard copy, opening a local file, or a VIEW intent on
 * a URI. Type names match case-insensitively. Args is a string parsed by ExtrasUtils.parseArgs
 * into key/value pairs, which mostly become string extras. With an Activity context the target is
 * started for a result, using the caller's code or a per-type default; other contexts add
 * FLAG_ACTIVITY_NEW_TASK. A web URL can be redirected through a string resource into the class
 * branch.
 */
package com.dalviria.easyandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.file.FileUriUtils;
import com.dalviria.easyandroid.utils.app.AppInfoUtils;
import com.dalviria.easyandroid.helper.system.AppUtils;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.utils.app.FileHistoryUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.http.download.DownloadService;
import com.dalviria.easyandroid.util.res.ResIdUtils;

import java.io.File;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * 松散的格式type:action:args
 */
public class EasyTypeAction {
    /**
     * These type names are mutable statics, so reassigning one changes which type string
     * performAction accepts.
     */
    public static  String downloadType = "download";
    public static  String urlType = "url";
    public static  String classType = "class";
    public static  String appType = "app";
    public static  String clipboardType = "clipboard";
    public static  String fileType = "file";
    public static  String actionType = "action";
    /**
     * Default request codes, used when the caller's requestCode is not positive, as with the -1
     * passed by the shorter overloads.
     */
    public static  final int REQUEST_CODE_URL = 10011;
    public static  final int REQUEST_CODE_CLASS = 10012;
    public  static final int REQUEST_CODE_APP = 10013;
    public static  final int REQUEST_CODE_ACTION = 10014;

    /**
     * The shorter overloads fill in empty args, requestCode -1 (so the per-type default code
     * applies) and returnToCenter false.
     */
    public static boolean performAction(Context context, String title, String type, String action){
        return performAction(context, title, type, action, "");
    }

    public static boolean performAction(Context context, String title, String type, String action, String args){
        return  performAction(context, title, type, action, args, -1);
    }

    public static boolean performAction(Context context, String title, String type, String action, String args,  int requestCode){
        return  performAction(context, title, type, action, args, requestCode, false);
    }

    /**
     * Returns false at once for a null or empty type. Otherwise the first branch whose type
     * matches decides the result. A branch that finds no target, or a clipboard action it does not
     * know, falls through to false.
     */
    public static boolean performAction(Context context, String title, String type, String action, String args, int requestCode, boolean returnToCenter){
        if(!TextUtils.isEmpty(type)){
            if(downloadType.equalsIgnoreCase(type)){
                 //下载参数处理
                ArrayMap<String, String> argMap = ExtrasUtils.parseArgs("" + args);
                // Each flag starts true and is turned off only when its key is present with a
                // value other than exactly "1" or "true". For example, autoInstall=yes gives
                // false. The "" + args concatenation turns a null args into the text "null" before
                // parsing.
                boolean showNotification = true;
                boolean autoInstall = true;
                boolean autoOpen = true;
                if(argMap != null && argMap.containsKey("showNotification")) {
                    showNotification = TextUtils.equals(argMap.get("showNotification"), "1") || TextUtils.equals(argMap.get("showNotification"),"true");
                }
                if(argMap != null && argMap.containsKey("autoInstall")) {
                    autoInstall = TextUtils.equals(argMap.get("autoInstall"), "1") || TextUtils.equals(argMap.get("autoInstall"),"true");
                }
                if(argMap != null && argMap.containsKey("autoOpen")) {
                    autoOpen = TextUtils.equals(argMap.get("autoOpen"), "1") || TextUtils.equals(argMap.get("autoOpen"),"true");
                }
                // The download opens the file when autoInstall or autoOpen is true, so both must
                // be false to stop it. Action is the download URL.
                DownloadService.newDownloadIntent().url(action).autoOpen(autoInstall || autoOpen).showNotification(showNotification).start(context);
                return  true;
            }else if(urlType.equalsIgnoreCase(type) && URLUtil.isNetworkUrl(action)){
                //如果是内部页面处理
                String innerAction = getStringForUrl(context, action);
                // If the URL maps to a string resource, that resource's value is taken as an
                // activity class name and re-dispatched through the class branch with the same
                // args.
                if(!TextUtils.isEmpty(innerAction)){
                    return performAction(context, title, classType,innerAction, args, requestCode, returnToCenter);
                }

                // Title and url extras default to "", and the args extras are added afterwards, so
                // an args key named title or url overrides them.
                Intent intent = new Intent(context, EasyWebActivity.class)
                        .putExtra("title", TextUtils.isEmpty(title) ? "" : title)
                        .putExtra("url", TextUtils.isEmpty(action) ? "" : action);
                ArrayMap<String, String> argMap = ExtrasUtils.parseArgs("" + args);
                for (String key : argMap.keySet()) {
                    intent.putExtra(key, argMap.get(key));
                }
                // A requestCode of -1 falls back to REQUEST_CODE_URL; any positive code is passed
                // through unchanged.
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, requestCode > 0 ? requestCode : REQUEST_CODE_URL);
                } else {
                    // Starting an activity from a non-Activity context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return  true;
            }else if(classType.equalsIgnoreCase(type)){
                // Args become extras. A pkgname key also chooses the target package and is still
                // added as an extra itself.
                Intent intent = new Intent()
                        .putExtra("title", TextUtils.isEmpty(title) ? "" : title);
                ArrayMap<String, String> argMap = ExtrasUtils.parseArgs("" + args);
                for (String key : argMap.keySet()) {
                    intent.putExtra(key, argMap.get(key));
                }
                String packageName = context.getPackageName();
                if (argMap != null && argMap.containsKey("pkgname")) {
                    packageName =  argMap.get("pkgname");
                }
                // The class name goes through resolveLocalizedText, so an action that has a
                // matching string resource is replaced by that resource's value.
                intent.setClassName(packageName, resolveLocalizedText(context, action));
                // Launches only when some component resolves the intent; otherwise the method
                // returns false.
                if (IntentUtils.isIntentAvailable(context, intent)) {
                    if (context instanceof Activity) {
                        // FORWARD_RESULT with plain startActivity hands this activity's own result
                        // target to the new activity. The result then goes past the caller to
                        // whoever started it.
                        if(returnToCenter){
                            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            ((Activity)context).startActivity(intent);
                        }else{
                            ((Activity) context).startActivityForResult(intent, requestCode > 0 ? requestCode : REQUEST_CODE_CLASS);
                        }
                    } else {
                        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    return  true;
                }
            }else if(appType.equalsIgnoreCase(type)){
                // Action is a package name. A null launch intent, for a package that is not
                // installed or has no launcher entry, leads to false.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("" + action);
                ArrayMap<String, String> argMap = ExtrasUtils.parseArgs("" + args);
                if (launchIntent != null) {
                    for (String key : argMap.keySet()) {
                        launchIntent.putExtra(key, argMap.get(key));
                    }
                    if (context instanceof Activity) {
                        ((Activity) context).startActivityForResult(launchIntent, requestCode > 0 ? requestCode : REQUEST_CODE_APP);
                    } else {
                        context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    return  true;
                }
            }else if(clipboardType.equalsIgnoreCase(type) ){
                // Action picks the clipboard form: text copies args as is, intent parses args as
                // an intent URI, and uri parses it as a Uri. An intent URI with bad syntax is
                // logged and yields false.
                if(TextUtils.equals(action,"text")){
                    ClipboardUtils.copyToClipboard(context, args);
                    return  true;
                }else if(TextUtils.equals(action,"intent")){
                    try {
                        ClipboardUtils.copyIntent(context, Intent.parseUri(args, 0));
                        return  true;
                    } catch (URISyntaxException e) {
                        LogUtils.logError(e, e.getMessage());
                    }
                }else if(TextUtils.equals(action,"uri")){
                    ClipboardUtils.copyUri(context, Uri.parse(args));
                    return  true;
                }
            }else if(fileType.equalsIgnoreCase(type)){
                // Action is a file path. An apk path returns false when the channel meta-data
                // equals the value checked here, ignoring case. The suffix test is case-sensitive,
                // so .APK does not match. If the app cannot install packages, an apk returns true
                // without opening anything.
                if("google".equalsIgnoreCase(AppInfoUtils.getMetaData(context,"UMENG_CHANNEL")) &&  action.endsWith("apk")){
                    return false;
                }else if(action.endsWith("apk") && !AppUtils.canInstallPackages(context))  {
                    return  true;
                }
                // The path is added to the file history only when a handler exists, just before
                // the file is opened.
                Intent launchIntent = FileUriUtils.getOpenFileIntent(context, new File(action));

                if (IntentUtils.isIntentAvailable(context, launchIntent)) {
                    FileHistoryUtils.addHistory(context, action);
                    context.startActivity(launchIntent);
                    return  true;
                }
            }else if(actionType.equalsIgnoreCase(type)){
                // Action is parsed as the URI for an ACTION_VIEW intent; args become extras, and
                // the REQUEST_CODE_ACTION default applies.
                Intent actionIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(action));
                ArrayMap<String, String> argMap = ExtrasUtils.parseArgs("" + args);
                for (String key : argMap.keySet()) {
                    actionIntent.putExtra(key, argMap.get(key));
                }
                if (IntentUtils.isIntentAvailable(context, actionIntent)) {
                    if (context instanceof Activity) {
                        ((Activity) context)
                                .startActivityForResult(actionIntent, requestCode > 0 ? requestCode : REQUEST_CODE_ACTION);
                    } else {
                        context.startActivity(actionIntent
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    return true;
                }
            }
        }
        return  false;
    }

    /**
     * Replaces every dot with an underscore and looks up a string resource of that name; for
     * example, a.b.Main looks up a_b_Main. It returns the resource text if the id is positive, and
     * otherwise the action unchanged. Null or empty input is returned as is.
     */
    public static String resolveLocalizedText(Context context, String action){
        if(TextUtils.isEmpty(action)){
            return action;
        }
        String resourceName = action.replace(".","_");
        if(ResIdUtils.getStringId(context, resourceName) > 0 ){
            return context.getString(ResIdUtils.getStringId(context, resourceName));
        }
        return action;
    }


    /**
     * Serializable holder for the title, type, action and args of one command, so it can be put
     * into an Intent or Bundle.
     */
    public static class TypeActionArgs implements Serializable{
        private String type;
        private String title;
        private String action;
        private String args;

        public String getAction() {
            return action;
        }

        public String getArgs() {
            return args;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setArgs(String args) {
            this.args = args;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(String type) {
            this.type = type;
        }
    }



    public static String getStringForUrl(Context context, String url){
        if(url.trim().startsWith("http:") || url.trim().startsWith("https:")) {
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            String resourceId = url.replace(":", "").replace(".","_").replace("/","__");
            if(ResIdUtils.getStringId(context,resourceId) > 0){
                return  context.getString(ResIdUtils.getStringId(context,resourceId));
            }
        }
        return  null;
    }
}
