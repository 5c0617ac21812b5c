/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras and calls downloadFile. downloadFile
 * picks the target file, holds a Wi-Fi lock, opens the connection through DownloadUtil, rejects
 * unwanted content types and streams the body to disk through a ProgressReporter. Cancel requests
 * are handled on the main thread in onStartCommand, which sets the volatile cancelled flags that
 * the worker reads. Every broadcast copies the request's extras so that receivers can match it to
 * the request that caused it.
 */
package com.mivorio.dev241078.app883936;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * These fields describe the download in progress and are written by the worker thread. They
     * are volatile because onStartCommand reads them on the main thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    ProgressReporter reporter;
    android.support.v4.content.LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // A request to cancel a current download
                if (action.equals("com.mivorio.dev241078.app883936.FileDownloader.action.CANCEL")) {
                    String validateUri = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.FROM_URI");
                    long validateTimestamp = intent.getLongExtra("com.mivorio.dev241078.app883936.extra.TIMESTAMP", 0);
                    // A stale cancel is ignored: if the current download has timestamp 1000, a
                    // cancel carrying 900 fails this test, while one carrying 1000 or 0 passes.
                    boolean timestampOk = (validateTimestamp == 0 || timestamp == 0 || validateTimestamp >= timestamp);
                    // Cancel without criteria, or only if the URI and timestamp match the current download
                    if (validateUri == null ||
                            (validateUri.length() > 0 && validateUri.equals(fromUri) && timestampOk)) {
                        cancelled = true;
                        // Setting the reporter's own flag stops further progress broadcasts, and
                        // publishProgress hands the flag back to its caller.
                        if (reporter != null) reporter.cancelled = true;
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, a cancel included, is still queued to the worker, which is why
        // onHandleIntent skips cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Destroying the service mid-download flags the worker and the reporter in the same way a
        // cancel does.
        cancelled = true;
        if (reporter != null) reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already handled in onStartCommand, so their queued copy must not be treated
        // as a download request.
        if ("com.mivorio.dev241078.app883936.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

        fromUri = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev241078.app883936.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypesList = intent.getStringArrayListExtra("com.mivorio.dev241078.app883936.extra.UNACCEPTABLE_MIME_TYPES");
        // When the OVERWRITE extra is missing, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev241078.app883936.extra.OVERWRITE", true);

        if ((fromUri != null) && (toPath != null)) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypesList, overwrite, intent);
            // The cancelled check comes first, so a download that was cancelled reports CANCELLED
            // even when a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else {
                if (file != null) broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        } else {
            // This branch is reached when either URI or path is missing; fromUri may be null in
            // the broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String targetPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent intent) {

        if (fromUri == null || targetPath == null) {
            return null;
        }

        File file = new File(targetPath);
        // A directory target gets a file name guessed from the URL. The IllegalArgumentException
        // thrown below is not caught in this class.
        if (file.isDirectory()) {
            // Determine filename from URL
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // With overwrite off, an existing file is returned untouched without any network access,
        // and onHandleIntent then broadcasts DOWNLOADED for it.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
        try {
            //Acquiring the WIFI lock
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock no
                // matter how often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // A device that cannot take the lock only logs the failure, and the download
                    // goes ahead without it.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException exception) {
                    exception.printStackTrace();
                }
            }

            String toPath = file.getAbsolutePath();
            broadcastDownloading(fromUri, toPath, intent);

            // The field is published so that onStartCommand and onDestroy can flag this reporter,
            // and it gets its own copy of the request intent.
            reporter = new ProgressReporter(fromUri, new Intent(intent));
            ProgressReporter progressReporter = reporter;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadUtil.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // The FileNotFoundException thrown here is an IOException, so the catch below
                // turns it into an ERROR broadcast whose message is this text.
                if (unacceptableMimeTypes != null && DownloadUtil.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadUtil.downloadToFile(connection, file, progressReporter);
            }
            return file;

        } catch (IOException exception) {
            exception.printStackTrace();
            broadcastError(fromUri, exception.getMessage(), intent);
        } finally {
            //Releasing wifiLock if it is held
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev241078.app883936.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // The request's extras are copied first, so the FROM_URI and TO_PATH written next
            // replace any values the caller sent.
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev241078.app883936.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev241078.app883936.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev241078.app883936.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev241078.app883936.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev241078.app883936.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE", errorMessage);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Progress callback for DownloadUtil that broadcasts bytes received against the total. Its
     * cancelled flag is set from the service's main thread.
     */
    final class ProgressReporter implements DownloadUtil.DownloadCallback {

        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;
        boolean cancelled;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is five percent of the total with a floor of 2 MiB. A 100 MiB total gives
            // 5,242,880 bytes, while a 10 MiB total gives 524,288, which is raised to 2,097,152.
            int targetChunk = (int) (totalBytes * 0.05);
            return Math.max(targetChunk, 2 * 1024 * 1024);
        }

        @Override
        public final boolean publishProgress(long downloaded) {
            // Once cancelled, nothing more is broadcast, and the true result tells the caller the
            // download was cancelled.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev241078.app883936.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev241078.app883936.extra.PROGRESS_BYTES", downloaded);
                intent.putExtra("com.mivorio.dev241078.app883936.extra.TOTAL_BYTES", totalBytes);
                broadcaster.sendBroadcast(intent);
            }
            return cancelled;
        }

    }

}
