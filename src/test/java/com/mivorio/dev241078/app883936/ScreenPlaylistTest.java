/*
 * Checks each screen's list as opened from the home screen, with its title and arrays looked up by
 * the screen's simple name. Refresh, where the arrays allow it, expands remote playlist entries
 * and saves them to a JSON file that is read back after a restart. The last two tests cover the
 * go-to-current menu item with nothing playing and the Up button.
 */
package com.mivorio.dev241078.app883936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screen's list: its tracks, its refresh, the way back home. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaylistTest extends ScreenTestBase {

    @Test
    public void opensFromTheHomeScreenAndShowsItsTracks() throws Exception {
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        assertEquals(activity.getString(res("string", "_activity_title")), bar.getTitle().toString());
        // res prefixes each suffix with the screen's name, so each parameterized screen reads its
        // own arrays.
        int listed = activity.getResources().getStringArray(res("array", "_track_files")).length;
        // an expandable entry turns into the tracks of its remote playlist
        assertTrue(adapter().getItemCount() >= listed);
        // Each call fails the test unless the list holds at least one live stream, asset and
        // remote file.
        row('s');
        row('a');
        row('f');
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // Every row's views are searched for its title, which is also the failure message.
            assertTrue(item(i).title, shows(rowView(i), item(i).title));
        }
    }

    @Test
    public void refreshExpandsSavesAndReloadsAfterARestart() throws Exception {
        if (!Playlist.isExpandable(activity, res("array", "_track_types"), res("array", "_track_files"))) {
            // A screen with no expandable entry must not offer refresh, and the test ends there.
            assertNull(menu().findItem(R.id.refresh));
            return;
        }
        menu(R.id.refresh);
        int expanded = adapter().getItemCount();
        assertTrue(expanded > activity.getResources().getStringArray(res("array", "_track_files")).length);
        // The expanded list is saved under the screen's name in the app's files directory.
        File saved = new File(activity.getFilesDir(), name + "_playlist.json");
        assertTrue(saved.exists());
        String title = item(expanded - 1).title;
        controller.pause().stop();
        idle();
        // the restart reads the file saved on stop: a title changed in it shows
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Only the last row's title is changed, so the count and that title together show the
        // whole saved list came back.
        Files.write(saved.toPath(), json.replace(title, "Saved " + title).getBytes(StandardCharsets.UTF_8));
        controller.restart().resume();
        idle();
        assertEquals(expanded, adapter().getItemCount());
        assertEquals("Saved " + title, item(expanded - 1).title);
    }

    @Test
    public void goToCurrentTrackWithNoneSaysSo() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsToTheHomeScreen() throws Exception {
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Up starts the home screen and finishes this one instead of leaving it on the back stack.
        assertTrue(activity.isFinishing());
    }

    private int res(String type, String suffix) {
        // getIdentifier gives 0 when no resource has that name.
        return activity.getResources().getIdentifier(name + suffix, type, activity.getPackageName());
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            // Text views match on a substring, so a title inside a longer label still counts.
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            // Child views are searched depth first, stopping at the first match.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
