/*
 * Checks Playlist and AudioItem on their own, with a bare Robolectric activity as the context and
 * the four resource arrays as input. Each test builds a fresh list through arrays(), so the
 * current index and the shuffle and repeat modes start from their defaults. The advance tests then
 * move the index with setCurrentIndex, advance and previous in a fixed order and check it after
 * each step.
 */
package com.mivorio.dev241078.app883936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A playlist built from a screen's arrays, the type tokens and the advance rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The activity is only created, not set up; it is the context for reading the arrays and the
     * source of the playlist id.
     */
    private final Activity screen = Robolectric.buildActivity(Activity.class).get();

    private Playlist arrays() {
        // Index i of each of the four arrays describes track i.
        return new Playlist.PlaylistExpander(screen).fromResources(screen, R.array.Radio248435_track_files,
                R.array.Radio248435_track_titles, R.array.Radio248435_track_descriptions,
                R.array.Radio248435_track_types).build();
    }

    @Test
    public void builtFromArraysListsThemInOrderWithTheirTypes() {
        Playlist playlist = arrays();
        // The id is the class name of the activity given to the expander, here Activity itself.
        assertEquals(Activity.class.getName(), playlist.id);
        assertEquals(4, playlist.size());
        assertEquals("http://localhost:8000/live", playlist.getUri(0));
        assertEquals("Silence", playlist.getItem(1).title);
        assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(0).type);
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(1).type);
        assertEquals(AudioItem.TrackType.FILE, playlist.getItem(2).type);
        assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(3).type);
        // A freshly built list has no current track, shown by -1.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(Playlist.isExpandable(screen, R.array.Radio248435_track_types, R.array.Radio248435_track_files));
    }

    @Test
    public void typeTokensAndWhatEachTypeAllows() {
        // Parsing ignores case and a leading space; an unknown token throws instead of falling
        // back to a type.
        assertEquals(AudioItem.TrackType.STREAM, AudioItem.TrackType.parse(" Stream"));
        assertEquals(AudioItem.TrackType.PLAYLIST, AudioItem.TrackType.parse("PLAYLIST"));
        assertThrows(IllegalArgumentException.class, () -> AudioItem.TrackType.parse("podcast"));
        Playlist playlist = arrays();
        assertTrue(playlist.getItem(0).type.isLiveStream());
        assertFalse(playlist.getItem(1).isRemote());
        assertFalse(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertFalse(playlist.getItem(0).isDownloadable());
        assertFalse(AudioItem.areSame(playlist.getItem(2), AudioItem.empty()));
        // An empty item matches no track, so indexOf gives -1.
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
    }

    @Test
    public void itemSurvivesAParcel() {
        AudioItem item = arrays().getItem(1);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position must be rewound to 0, since writing leaves it at the end of the data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(item.isSameAs(copy));
        // isSameAs alone does not show the description came through, so it is compared separately.
        assertEquals(item.description, copy.description);
    }

    @Test
    public void sequentialAdvanceAndRepeat() {
        Playlist playlist = arrays();
        // With no current track a completed advance starts at 0, and previous at 0 stays at 0
        // instead of wrapping.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(3);
        // At the last track with repeat off, a manual skip holds on 3, while a completed track
        // ends the list with -1.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the end wraps to 0, and previous from 0 wraps back to 3.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the track on completion, but a manual advance still moves on, from 1
        // to 2.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOncePerRound() {
        Playlist playlist = arrays();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        Set<Integer> played = new HashSet<>();
        played.add(2);
        for (int i = 1; i < playlist.size(); i++) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            // HashSet.add returns false on a repeat, so starting at 2 the three advances must
            // reach the other three indexes once each.
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        int last = playlist.getCurrentIndex();
        playlist.previous();
        // Back then forward by hand lands on the same track, so the shuffled order is kept, not
        // drawn again.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(last);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        played.clear();
        // With ALL_TRACKS a full second round of four advances must again visit all four indexes.
        for (int i = 0; i < playlist.size(); i++) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(playlist.size(), played.size());
    }
}
