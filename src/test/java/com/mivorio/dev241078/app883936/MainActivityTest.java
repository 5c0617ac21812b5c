/*
 * Compares the home screen's list with the package's declared activities other than MainActivity,
 * in the package manager's order: row i must show activity i's label, and tapping it must start
 * that activity's class.
 */
package com.mivorio.dev241078.app883936;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeListsEveryStationScreenAndOpensTheOneTapped() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PackageManager pm = home.getPackageManager();
        List<String> titles = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // GET_ACTIVITIES yields every declared activity; skipping MainActivity leaves the screens
        // the list should show.
        for (ActivityInfo info : pm.getPackageInfo(home.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (!info.name.equals(MainActivity.class.getName())) {
                names.add(info.name);
                titles.add(info.loadLabel(pm).toString());
            }
        }
        // AppLauncher.findList locates the ListView inside the home activity.
        ListView list = AppLauncher.findList(home);
        assertEquals(titles.size(), list.getAdapter().getCount());
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titles.get(i), list.getAdapter().getItem(i));
            // The click passes a null view with position and id both set to i; the next started
            // activity must be names[i], so list order must follow declaration order.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(names.get(i), started.getComponent().getClassName());
        }
    }
}
