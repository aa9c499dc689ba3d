/*
 * Handles download requests one at a time on an IntentService worker thread, saving a URI to a
 * file path and reporting each stage as a local broadcast. onHandleIntent reads the request extras
 * and calls downloadFile, which holds a Wi-Fi lock, announces DOWNLOADING and streams the response
 * through HttpUtils with a DownloadProgressListener that posts PROGRESS broadcasts. Cancel
 * requests arrive through onStartCommand on the main thread and set the volatile flags that the
 * worker checks after the download; the result is then broadcast as DOWNLOADED, ERROR or
 * CANCELLED. Broadcasts copy the extras of the intent that triggered them, so receivers can match
 * them to their request.
 */
package com.mivorio.dev241078.app226377;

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

import unnamed.HttpUtils;
import android.support.v4.content.LocalBroadcastManager;

@SuppressWarnings({"UnusedDeclaration", "RedundantIfStatement"})
public class FileDownloader extends IntentService {
    public static final String action_Broadcast_DOWNLOADED    = "com.mivorio.dev241078.app226377.FileDownloader.broadcast.DOWNLOADED";
    public static final String action_Broadcast_DOWNLOADING   = "com.mivorio.dev241078.app226377.FileDownloader.broadcast.DOWNLOADING";
    public static final String action_Broadcast_PROGRESS      = "com.mivorio.dev241078.app226377.FileDownloader.broadcast.PROGRESS";
    public static final String action_Broadcast_ERROR         = "com.mivorio.dev241078.app226377.FileDownloader.broadcast.ERROR";
    public static final String action_Broadcast_CANCELLED     = "com.mivorio.dev241078.app226377.FileDownloader.broadcast.CANCELLED";
    public static final String action_CANCEL                  = "com.mivorio.dev241078.app226377.FileDownloader.action.CANCEL";
    public static final String extra_ACCEPT_HEADER            = "com.mivorio.dev241078.app226377.extra.ACCEPT_HEADER";
    public static final String extra_UNACCEPTABLE_MIME_TYPES  = "com.mivorio.dev241078.app226377.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String extra_OVERWRITE                = "com.mivorio.dev241078.app226377.extra.OVERWRITE";
    public static final String extra_TIMESTAMP                = "com.mivorio.dev241078.app226377.extra.TIMESTAMP";
    public static final String extra_FROM_URI                 = "com.mivorio.dev241078.app226377.extra.FROM_URI";
    public static final String extra_TO_PATH                  = "com.mivorio.dev241078.app226377.extra.TO_PATH";
    public static final String extra_PROGRESS_BYTES           = "com.mivorio.dev241078.app226377.extra.PROGRESS_BYTES";
    public static final String extra_TOTAL_BYTES              = "com.mivorio.dev241078.app226377.extra.TOTAL_BYTES";
    public static final String extra_ERROR_MESSAGE            = "com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE";

    // Listener of the current download, replaced by each downloadFile call and flagged from the
    // main thread when a cancel arrives.
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    // Set from the main thread by a cancel request or onDestroy and read by the worker thread;
    // nothing clears it, so it stays set for the rest of this instance.
    private volatile boolean cancelled;
    // URI of the request being handled, kept so that onStartCommand can compare cancel requests
    // against it.
    private volatile String fromUri;
    // A value of 0 means the running request carried no timestamp, which turns off the age check
    // in onStartCommand.
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    // Resolves the target file and downloads into it, returning that file, or null when an
    // argument is null or an IOException was reported as an ERROR broadcast. A directory target
    // whose file name cannot be guessed throws IllegalArgumentException, which escapes to the
    // caller.
    private File downloadFile(String fromUri, final String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent downloadIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // For a directory target the name comes from the URI; for example, a URI ending in
            // /docs/a.pdf saves to a.pdf inside that directory.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.error_unableToResolveSaveFileName));
            }
            toFile = new File(toFile, fileName);
        }
        // With overwrite off, an existing file counts as already downloaded and is returned with
        // no network access and no DOWNLOADING broadcast.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        // A full Wi-Fi lock keeps the radio awake during the transfer; the finally block releases
        // it on every way out of the try.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            final String toPathAbs = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(action_Broadcast_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (downloadIntent != null) {
                intent.putExtras(downloadIntent.getExtras());
            }
            intent.putExtra(extra_FROM_URI, fromUri);
            intent.putExtra(extra_TO_PATH, toPathAbs);
            broadcastManager.sendBroadcast(intent);
            // Each download gets a fresh listener holding a copy of the request intent; it is
            // stored in the field so a cancel on the main thread can flag it.
            progressListener = new DownloadProgressListener(fromUri, new Intent(downloadIntent));
            DownloadProgressListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // Turning a rejected content type into an IOException sends it down the same ERROR
                // path as network failures.
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, toFile, listener);
            }
            return toFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            // The exception message becomes extra_ERROR_MESSAGE, and the method then returns null
            // so that onHandleIntent sends no DOWNLOADED broadcast.
            sendError(fromUri, ex.getMessage(), downloadIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    // Extras set after putExtras replace copied ones with the same key, so extra_FROM_URI always
    // holds the uri argument.
    private void sendCancelled(String uri, Intent downloadIntent) {
        Intent intent = new Intent();
        intent.setAction(action_Broadcast_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (downloadIntent != null) {
            intent.putExtras(downloadIntent.getExtras());
        }
        intent.putExtra(extra_FROM_URI, uri);
        broadcastManager.sendBroadcast(intent);
    }

    // Same layout as sendCancelled, with the message added under extra_ERROR_MESSAGE.
    private void sendError(String uri, String errorMessage, Intent downloadIntent) {
        Intent intent = new Intent();
        intent.setAction(action_Broadcast_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (downloadIntent != null) {
            intent.putExtras(downloadIntent.getExtras());
        }
        intent.putExtra(extra_FROM_URI, uri);
        intent.putExtra(extra_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onStartCommand or onHandleIntent, and both of
        // them broadcast through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so the listener stops posting progress and the worker
        // broadcasts CANCELLED once downloadFile returns.
        this.cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent downloadIntent) {
        // Cancel requests are handled in onStartCommand and carry nothing to download.
        if (action_CANCEL.equals(downloadIntent.getAction())) {
            return;
        }
        this.fromUri        = downloadIntent.getStringExtra(extra_FROM_URI);
        this.timestamp      = downloadIntent.getLongExtra(extra_TIMESTAMP, 0);
        String toPath       = downloadIntent.getStringExtra(extra_TO_PATH);
        String acceptHeader = downloadIntent.getStringExtra(extra_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = downloadIntent.getStringArrayListExtra(extra_UNACCEPTABLE_MIME_TYPES);
        // With no extra present, an existing file is overwritten.
        boolean overwrite   = downloadIntent.getBooleanExtra(extra_OVERWRITE, true);
        // A missing URI or path is reported as an ERROR with a fixed message, and nothing is
        // downloaded.
        if ((this.fromUri == null) || (toPath == null)) {
            sendError(this.fromUri, getString(R.string.error_invalidParameters), downloadIntent);
            return;
        } else {
            File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, downloadIntent);
            // Cancellation is checked only after downloadFile returns and wins over its result: a
            // cancelled request broadcasts CANCELLED even if a file came back.
            if (cancelled) {
                sendCancelled(this.fromUri, downloadIntent);
                return;
            }
            // Since both arguments were checked above, null here means downloadFile has already
            // broadcast an ERROR.
            if (file != null) {
                String fromUri = this.fromUri;
                final String toPathAbs = file.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(action_Broadcast_DOWNLOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (downloadIntent != null) {
                    intent.putExtras(downloadIntent.getExtras());
                }
                intent.putExtra(extra_FROM_URI, fromUri);
                intent.putExtra(extra_TO_PATH, toPathAbs);
                broadcastManager.sendBroadcast(intent);
            }
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can receive a null intent, which is simply passed on.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(action_CANCEL)) {
                String cancelUri   = intent.getStringExtra(extra_FROM_URI);
                long cancelTimestamp  = intent.getLongExtra(extra_TIMESTAMP, 0);
                // A cancel request older than the running download is ignored.
                boolean actionConfirmed = true;
                // For example, a cancel stamped 1000 against a download stamped 2000 is ignored,
                // while a cancel stamped 0, or any cancel during an unstamped download, passes.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                    actionConfirmed = false;
                }
                // Without a URI the request cancels whatever is being downloaded.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && actionConfirmed)) {
                    // An empty URI never matches; a non-empty one must equal the running URI and
                    // pass the timestamp check.
                    this.cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The CANCELLED broadcast carries the cancel intent's extras, with the running
                    // URI as extra_FROM_URI.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel requests included, still goes to IntentService and so reaches
        // onHandleIntent, which skips cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    // Keeps the total size given through setTotalBytes and turns each onProgress call into a
    // PROGRESS broadcast for one request.
    final class DownloadProgressListener implements HttpUtils.ProgressListener {
        /**
         * Set by the service to stop progress broadcasts; onProgress hands it back to HttpUtils as
         * its return value.
         */
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent downloadIntent;

        DownloadProgressListener(String fromUri, Intent downloadIntent) {
            this.fromUri = fromUri;
            this.downloadIntent = downloadIntent;
        }

        // Report progress every 5% of the total size, but at least every 2 MiB.
        @Override
        public final int getMinUpdateBytes() {
            // For example, a total of 100,000,000 bytes gives 5,000,000, while 10,000,000 gives
            // 500,000, which is raised to 2097152; an unknown total of 0 also yields 2097152.
            return Math.max((int) (this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once the listener is cancelled, no broadcast is sent and true is returned.
            if (!cancelled) {
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent downloadIntent = this.downloadIntent;
                Intent intent = new Intent();
                intent.setAction(action_Broadcast_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (downloadIntent != null) {
                    intent.putExtras(downloadIntent.getExtras());
                }
                intent.putExtra(extra_FROM_URI, fromUri);
                intent.putExtra(extra_PROGRESS_BYTES, progressBytes);
                intent.putExtra(extra_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
