package com.mivorio.dev241078.app883936;

import android.os.AsyncTask;

/**
 * A track-info lookup, the type a screen holds while the lookup runs: it calls {@code execute} with the
 * stream URL, the asset's descriptor or the file URL (as one value or an array) and {@code cancel(true)}
 * when the dialog goes. Each task reports to its callback from the main thread; a cancelled task
 * reports nothing.
 *
 * @param <Result> what the background work hands to the main thread
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
}
