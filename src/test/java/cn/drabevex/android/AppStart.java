package cn.drabevex.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;


/**
 * The README's start command (./start): starts the app from its launcher under Robolectric against the
 * server replacement, lets the splash (and, on a first start, the intro) pass to the main screen, prints
 * what each of its five tabs shows and saves a screenshot of the home tab.
 */
public class AppStart extends AppTestCase {

    @Test
    public void startFromLauncher() throws Exception {
        System.out.println("server replacement: " + serverUrl);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        while (!(activity instanceof MainActivity)) {
            System.out.println("screen: " + activity.getClass().getSimpleName());
            if (activity.findViewById(R.id.intro_jump) != null) {
                activity.findViewById(R.id.intro_jump).performClick();
            }
            activity = startNext();
        }
        idle(3000);
        TabLayoutScreens.print((MainActivity) activity);
        saveScreenshot((MainActivity) activity);
    }

    private static void saveScreenshot(MainActivity activity) throws Exception {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("no screenshot: Robolectric's native graphics exist for Linux x86_64 only");
            return;
        }
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.main_view_pager)).setCurrentItem(0);
        idle(500);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/main.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    /** Opens each tab in turn and prints its texts. */
    static class TabLayoutScreens {
        static void print(MainActivity activity) throws Exception {
            android.support.v4.view.ViewPager pager = activity.findViewById(R.id.main_view_pager);
            for (int i = pager.getAdapter().getCount() - 1; i >= 0; i--) {
                pager.setCurrentItem(i);
                idle(1500);
                System.out.println("==== tab " + pager.getAdapter().getPageTitle(i));
                Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, i);
                System.out.println(viewText(tab.getView()));
            }
        }
    }
}
