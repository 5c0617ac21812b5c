package com.mivorio.dev241078.app883936;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the shared screen tests have in common: each test runs once per screen of {@link Screens#ALL},
 * opened from the home screen as a person would, with the app's real services and the stub station
 * server. Track info tasks run at once on the main thread; audio files "last" one minute.
 */
public abstract class ScreenTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<? extends MivorioActivity> screen : Screens.ALL) {
            screens.add(new Object[] {screen.getSimpleName(), screen});
        }
        return screens;
    }

    @ParameterizedRobolectricTestRunner.Parameter(0)
    public String name;
    @ParameterizedRobolectricTestRunner.Parameter(1)
    public Class<? extends MivorioActivity> screen;

    Application app;
    ActivityController<? extends Activity> controller;
    Activity activity;

    @Before
    public void openScreen() throws Exception {
        StubServers.station();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        AppLauncher.bindServices(app);
        open();
    }

    /**
     * The screen goes, and its receivers with it; the service state is static: each test starts
     * with a stopped service that holds no playlist.
     */
    @After
    public void close() throws Exception {
        controller.pause().stop().destroy();
        AudioService service = service();
        AppLauncher.service(app, AudioService.class).destroy();
        service.setPlaylist(null);
    }

    /** Opens the screen by tapping its row on the home screen. */
    void open() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = AppLauncher.findList(home);
        int position = home.classNames.indexOf(screen.getName());
        list.performItemClick(null, position, position);
        Intent started = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(screen, started).setup();
        activity = controller.get();
        idle();
    }

    /** Leaves the screen with Back and opens it again from the home screen. */
    void reopen() throws Exception {
        controller.pause().stop().destroy();
        idle();
        open();
    }

    void idle() throws Exception {
        AppLauncher.idle(app);
    }

    AudioService service() {
        return (AudioService) AppLauncher.service(app, AudioService.class).get();
    }

    RecyclerView recycler() {
        return activity.findViewById(R.id.recycler);
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) recycler().getAdapter();
    }

    AudioItem item(int position) {
        return adapter().getItem(position);
    }

    /** The first row that is a live stream, an asset or a remote file (kind 's', 'a' or 'f'). */
    int row(char kind) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            AudioItem item = item(i);
            boolean live = item.type.isLiveStream();
            if (kind == 's' ? live : kind == 'a' ? item.isAsset() : !live && !item.isAsset()) {
                return i;
            }
        }
        throw new AssertionError(name + " has no track of kind " + kind);
    }

    View rowView(int position) throws Exception {
        recycler().scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = recycler().findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    void tapRow(int position) throws Exception {
        rowView(position).performClick();
        idle();
    }

    /** Long-presses a row and picks the context menu item with that title. */
    void contextItem(int position, int title) throws Exception {
        rowView(position).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getListView().getAdapter().getItem(i);
            if (item.getTitle().toString().equals(activity.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + activity.getString(title));
    }

    boolean hasContextItem(int position, int title) throws Exception {
        rowView(position).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.dismiss();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString()
                    .equals(activity.getString(title))) {
                return true;
            }
        }
        return false;
    }

    /** The options menu as the toolbar shows it. */
    android.view.Menu menu() throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.showOverflowMenu();
        idle();
        return toolbar.getMenu();
    }

    void menu(int id) throws Exception {
        MenuItem item = menu().findItem(id);
        assertNotNull(item);
        menu().performIdentifierAction(id, 0);
        idle();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
