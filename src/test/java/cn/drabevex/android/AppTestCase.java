package cn.drabevex.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.dalviria.easyandroid.util.ClickGuard;

import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the server replacement (stubs/server), which each test class
 * starts on this machine; the app reaches it through its own server_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static String serverUrl;
    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        serverUrl = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void pointAppAtServer() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_url", serverUrl)
                .commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // the tap guard's last tap and FileProvider's folders outlive the test that made them, while
        // every test restarts the clock and gets new folders
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // the phone's album, empty
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
    }

    /** Lets the main looper and the app's background requests run for about this long. */
    protected static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until the condition holds, at most 10 seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.call());
    }

    protected static <A extends Activity> A start(Class<A> activityClass, Intent intent) throws Exception {
        A activity = Robolectric.buildActivity(activityClass, intent.setClass(RuntimeEnvironment.getApplication(), activityClass)).setup().get();
        idle(100);
        return activity;
    }

    protected static <A extends Activity> A start(Class<A> activityClass) throws Exception {
        return start(activityClass, new Intent());
    }

    /** Waits for the next screen the app starts, and opens it. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A startNext() throws Exception {
        Intent next = nextStartedActivity();
        return start((Class<A>) Class.forName(next.getComponent().getClassName()), next);
    }

    /** The texts the user sees on the activity's screen, one per line. */
    protected static String screenText(Activity activity) {
        return viewText(activity.getWindow().getDecorView());
    }

    protected static String viewText(View view) {
        StringBuilder text = new StringBuilder();
        collectText(view, text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    // ---- the start from the launcher, and taps on screens and dialogs

    /** Installs the app as from another market channel (its manifest's UMENG_CHANNEL): the server's settings and releases go by channel. */
    protected void setChannel(String channel) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("UMENG_CHANNEL", channel);
    }

    /** Starts the app from its launcher as AppStart does; the permission screen it opens reports the granted storage. */
    protected SplashActivity launchSplash() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        startNext();
        return splash;
    }

    /** Starts the app from its launcher and goes on to the main screen, skipping the intro of a first start. */
    protected MainActivity launchToMain() throws Exception {
        launchSplash();
        Activity next = startNext();
        if (next.findViewById(R.id.intro_jump) != null) {
            tap(next.findViewById(R.id.intro_jump));
            next = startNext();
        }
        idle(500);
        return (MainActivity) next;
    }

    /** Waits for the next screen the app starts and returns its intent, without opening it. */
    protected Intent nextStartedActivity() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /**
     * Taps a view as a user does: a second after the last tap (the app drops a tap within 500 ms of the
     * last), on the view or the nearest parent that takes the tap.
     */
    protected static void tap(View view) throws Exception {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(100);
    }

    protected static void tap(Activity activity, int id) throws Exception {
        tap(activity.findViewById(id));
    }

    protected static void press(android.app.Dialog dialog, int button) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static android.support.v4.app.Fragment fragmentOf(Activity activity, Class<? extends android.support.v4.app.Fragment> type) {
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /** Waits for the dialog fragment of this type on the activity and returns its dialog. */
    protected static android.app.Dialog dialogOf(final Activity activity, final Class<? extends android.support.v4.app.DialogFragment> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragmentOf(activity, type) != null && ((android.support.v4.app.DialogFragment) fragmentOf(activity, type)).getDialog() != null;
            }
        });
        return ((android.support.v4.app.DialogFragment) fragmentOf(activity, type)).getDialog();
    }
}
