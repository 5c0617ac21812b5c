/*
 * Builds the Radio248435 playlist from its resource arrays, marks row 1 as current and paused, and
 * binds it through PlaylistAdapter into a RecyclerView set as an activity's content so that the
 * rows are laid out. The test class itself is both the item click listener and the context menu
 * listener, and it logs each call so the order of taps and long presses can be checked.
 */
package com.mivorio.dev241078.app883936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rows of Radio248435's list: titles, the play state of the current row, tap and long press. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One entry per listener call, in arrival order, such as "click 2".
     */
    private final List<String> events = new ArrayList<>();

    @Override
    public void onItemClick(int position) {
        events.add("click " + position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        events.add("menu " + position);
    }

    @Test
    public void rowsShowTitlesAndStateAndReachTheListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander(activity).fromResources(activity,
                R.array.Radio248435_track_files, R.array.Radio248435_track_titles,
                R.array.Radio248435_track_descriptions, R.array.Radio248435_track_types).build();
        // Row 1 is current, and its Paused state decides the icon shown in that row.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The fourth constructor argument is null; the row layout is Radio248435's list row.
        list.setAdapter(new PlaylistAdapter(activity, this, this, null, R.layout.audio_list_row_radio248435));
        activity.setContentView(list);
        ((PlaylistAdapter) list.getAdapter()).setPlaylist(playlist);
        // Idling after setPlaylist lets the RecyclerView bind and lay out its rows.
        shadowOf(Looper.getMainLooper()).idle();

        // The resource arrays hold four tracks, and all four rows are laid out.
        assertEquals(4, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Silence", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        // The current row is activated and shows the pause icon for its Paused state.
        assertTrue(row.isActivated());
        assertEquals(android.R.drawable.ic_media_pause,
                shadowOf(((ImageView) row.findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId());
        assertFalse(list.getChildAt(2).isActivated());
        // A row that is not current is not activated and has no state icon.
        assertNull(((ImageView) list.getChildAt(2).findViewById(R.id.row_state)).getDrawable());

        list.getChildAt(2).performClick();
        list.getChildAt(3).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tap reports its position to onItemClick and a long press reports its position to
        // onCreateItemContextMenu, in that order.
        assertEquals("[click 2, menu 3]", events.toString());
    }
}
