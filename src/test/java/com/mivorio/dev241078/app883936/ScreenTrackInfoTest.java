/*
 * Opens the track info item from an audio item's context menu on each station screen, then reads
 * the dialog that comes back. A live stream's dialog is checked against the stub station server's
 * status page, and an asset's or remote file's against tags seeded beforehand in Robolectric's
 * ShadowMediaMetadataRetriever. The seeding has to come before contextItem, because the lookup
 * reads the shadow when it runs. The remaining tests cover a failing metadata read, an asset name
 * that cannot be opened, and a screen rebuilt while a lookup's task is still queued.
 */
package com.mivorio.dev241078.app883936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The track info dialog of a live stream (station status), an asset and a remote file (their tags). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackInfoTest extends ScreenTestBase {

    @Test
    public void aLiveStreamShowsItsStationStatus() throws Exception {
        int row = row('s');
        contextItem(row, R.string.audio_context_menu_track_info);
        Dialog info = dialog();
        // The title line begins with the item's own title and ends with the song title from the
        // station's status page, so both checks are needed to pin down how it is composed.
        assertTrue(text(info, R.id.title_text).startsWith(item(row).title));
        // the stub station's song title and status
        assertTrue(text(info, R.id.title_text).endsWith("Stub Station - Silence, in 128 kbit/s"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
        // A station status carries no tags, so the artist row must stay hidden for a live stream.
        assertFalse(shown(info, R.id.artist_text));
    }

    @Test
    public void anAssetShowsItsTags() throws Exception {
        int row = row('a');
        long offset;
        // The asset is opened only to learn its start offset inside the package;
        // try-with-resources closes the descriptor again before the app opens its own.
        try (AssetFileDescriptor asset = activity.getAssets().openFd(service().getPlaylist().folder + "/" + item(row).uri)) {
            offset = asset.getStartOffset();
        }
        // Maps any file descriptor to "asset@" plus its start offset. Metadata keyed by that
        // string then matches the descriptor the app opens for the same asset. For example, offset
        // 1024 gives the key "asset@1024".
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        tag("asset@" + offset, "Asset Artist", "Asset Album", "1999");
        contextItem(row, R.string.audio_context_menu_track_info);
        assertTags(dialog(), "Asset Artist", "Asset Album", "1999");
    }

    @Test
    public void aRemoteFileShowsItsTags() throws Exception {
        int row = row('f');
        // A remote file is keyed by its uri string directly; no descriptor transform is involved.
        tag(item(row).uri, "Remote Artist", "Remote Album", "2001");
        contextItem(row, R.string.audio_context_menu_track_info);
        assertTags(dialog(), "Remote Artist", "Remote Album", "2001");
        // The item's description is expected verbatim in its own view alongside the tags.
        assertEquals(item(row).description, text(dialog(), R.id.description_text));
    }

    @Test
    public void anUnreadableFileEndsTheLookupWithWhatIsKnown() throws Exception {
        int row = row('f');
        // Makes the retriever throw for this source, so the lookup ends in its failure branch
        // rather than with tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(row).uri), new IllegalArgumentException());
        contextItem(row, R.string.audio_context_menu_track_info);
        Dialog shown = dialog();
        // Whichever way the failure is reported, a progress dialog must not be left on screen.
        assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        // an error toast, or the dialog with the title alone
        assertTrue(ShadowToast.getLatestToast() != null
                || text(shown, R.id.title_text).equals(item(row).title) && !shown(shown, R.id.artist_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedTakesTheProgressDialogDown() throws Exception {
        int row = row('a');
        AudioItem asset = item(row);
        // uri is final: point it at a name the assets lack for this lookup only, since playlists outlive the test
        Field uri = AudioItem.class.getDeclaredField("uri");
        uri.setAccessible(true);
        Object known = uri.get(asset);
        // Swapped only for the single contextItem call; the finally block puts the old value back
        // even if the call throws.
        uri.set(asset, "no-such-asset.mp3");
        try {
            contextItem(row, R.string.audio_context_menu_track_info);
        } finally {
            uri.set(asset, known);
        }
        // removeDialog forgets the dialog without dismissing it; some screens add no toast or title dialog
        assertNull(shadowOf(activity).getDialogById(3));
    }

    /** The screen is rebuilt while an asset's lookup is pending and its list is still loading. */
    @Test
    public void aPendingAssetLookupGoesOnAfterTheScreenIsRebuilt() throws Exception {
        // Collects each AsyncTask runnable instead of running it, so the lookup started below
        // stays pending through the teardown and rebuild.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        contextItem(row('a'), R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        // The state is saved before the full teardown, so the rebuilt activity below can be
        // created from it and restored with it.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(screen, activity.getIntent())
                .create(state).start().restoreInstanceState(state).resume();
        activity = controller.get();
        // Counting the held runnables first lets the check see only what showing dialog 3 on the
        // new activity submits, which must be exactly one task.
        int started = held.size();
        activity.showDialog(3);
        assertEquals(started + 1, held.size());
    }

    /**
     * Seeds three keys under one source string; any key not seeded here is left unset.
     */
    private static void tag(String source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static void assertTags(Dialog info, String artist, String album, String year) {
        assertEquals(artist, text(info, R.id.artist_text));
        assertEquals(album, text(info, R.id.album_text));
        assertEquals(year, text(info, R.id.year_text));
        // The heading is checked as well, because the value views could carry text while their
        // section is hidden.
        assertTrue(shown(info, R.id.artist_heading));
    }

    private static String text(Dialog dialog, int id) {
        // Assumes the id exists in the dialog and is a TextView; a missing view fails with a
        // NullPointerException rather than an assertion message.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        // Only VISIBLE counts as shown, so both INVISIBLE and GONE return false.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
