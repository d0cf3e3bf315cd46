/*
 * Runs queued file downloads in a background service and reports each download's progress through
 * broadcasts tagged with the source URI. onHandleIntent reads the source, destination, Accept
 * header, rejected content types and overwrite flag from the intent extras and passes them to
 * downloadFile. Depending on the result, it then sends DOWNLOADED, CANCELLED or ERROR.
 * downloadFile itself sends DOWNLOADING before the transfer and ERROR on an I/O failure. CANCEL
 * intents are handled in onStartCommand on the main thread, which sets the shared cancelled flag
 * and marks the current task aborted.
 */
package com.eldanix.englishfree;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Source URI of the download most recently taken from the queue. onHandleIntent writes it on
	 * the worker thread, and onStartCommand reads it on the main thread to match CANCEL requests.
	 * It is not cleared when a download ends.
	 */
	private volatile String uri;

	/**
	 * Set by a CANCEL or by onDestroy and reset at the start of each queued download. It is
	 * checked after downloadFile returns to choose between CANCELLED and the normal outcome.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by a new task for each download that reaches the transfer step. A download skipped
	 * because the file already exists leaves the previous task in place.
	 */
	DownloadTask task;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * @param from_uri the URI to download from
	 * @param to_path the destination file or directory
	 * @param accept_header the Accept header to send, may be null
	 * @param unacceptable_mime_types content types that make the download fail, may be null
	 * @param overwrite whether an existing destination file is downloaded again
	 * @return the destination File if successful, null if it fails
	 */
	private File downloadFile(String from_uri, String to_path,
                              String accept_header,
                              Collection unacceptable_mime_types,
                              boolean overwrite) {

		File destFile = null;
		// If either argument is null, destFile stays null and the method returns null without
		// broadcasting anything.
		if (from_uri != null && to_path != null) {
			destFile = new File(to_path);
			// When the destination is a directory, a file name is guessed from the source URI, and
			// the file is placed inside that directory.
			if (destFile.isDirectory()) {
				String filename = URLUtil.guessFileName(from_uri, null, null);
				// The exception thrown here is not caught inside downloadFile and propagates to
				// its caller.
				if (filename == null)
					throw new IllegalArgumentException(
							getString(R.string.unable_to_determine_filename));
				destFile = new File(destFile, filename);
			}

			// With overwrite false, an existing file counts as success: no lock is taken and no
			// DOWNLOADING is sent, yet onHandleIntent still broadcasts DOWNLOADED for it.
			if ( !overwrite && destFile.exists()) {
				return destFile;
			}

			// Acquire wifi lock
			WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
			try {
				if (wifiLock != null) {
					// The lock is not reference-counted, so the single release in the finally
					// block frees it.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						// A failed acquire is only logged, and the download goes on without the
						// lock.
						e.printStackTrace();
					}
				}

				// The absolute path of the resolved destination, which includes the guessed file
				// name when to_path was a directory.
				final String dest_path = destFile.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.eldanix.englishfree.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.eldanix.englishfree.extra.FROM_URI", from_uri);
                broadcastIntent.putExtra("com.eldanix.englishfree.extra.TO_PATH", dest_path);
                sendBroadcast(broadcastIntent);
				
				task = new DownloadTask(FileDownloader.this, from_uri);
				try {
					if (from_uri == null)
						throw new IllegalArgumentException("spec cannot be null");
					HttpURLConnection connection = HttpUtil.openConnection(from_uri, accept_header,
							null, 30000, 60000);
					if (connection != null) {
						// The content type is checked before the file is written.
						// FileNotFoundException is an IOException, so a rejected type takes the
						// same ERROR broadcast and null return as a network failure.
						if (unacceptable_mime_types != null
								&& HttpUtil.hasContentType(connection, unacceptable_mime_types))
							throw new FileNotFoundException("Unacceptable content-type.");
						HttpUtil.downloadToFile(connection, destFile, task);
					}
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(from_uri, e.getMessage());
					return null;
				}

			} finally {
				// Runs on every exit, including the null return from the catch and any exception
				// not caught here, so the lock is not left held.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}

			// OK, done
		}

		return destFile;
	}

	/**
	 * Carries only the source URI, with no destination path or message.
	 */
	private void broadcastCancelled(String from_uri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.eldanix.englishfree.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.putExtra("com.eldanix.englishfree.extra.FROM_URI", from_uri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String from_uri, String errMsg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.eldanix.englishfree.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.eldanix.englishfree.extra.FROM_URI", from_uri);
        broadcastIntent.putExtra("com.eldanix.englishfree.extra.ERROR_MESSAGE", errMsg);
        sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the bytes so far and the total, tagged with the source URI so a receiver tracking
	 * several downloads can tell them apart.
	 */
	final void broadcastProgress(String from_uri, long progressBytes, long totalBytes) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.eldanix.englishfree.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.eldanix.englishfree.extra.FROM_URI", from_uri);
        broadcastIntent.putExtra("com.eldanix.englishfree.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.eldanix.englishfree.extra.TOTAL_BYTES", totalBytes);

        sendBroadcast(broadcastIntent);
	}

    @Override
    public void onDestroy() {
        // The service can be destroyed while a download is still running on the worker thread, so
        // the same cancellation as a matching CANCEL is applied.
        cancelled = true;
        // Abort download task
        if(task!=null){
            task.aborted = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // a cancel of an earlier download doesn't carry over to this one
        cancelled = false;
        uri = intent.getStringExtra("com.eldanix.englishfree.extra.FROM_URI");
        final String to_path = intent.getStringExtra("com.eldanix.englishfree.extra.TO_PATH");
        final String accept_header = intent
                .getStringExtra("com.eldanix.englishfree.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptable_mime_types = intent
                .getStringArrayListExtra("com.eldanix.englishfree.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is fetched again unless the caller asks
        // otherwise.
        final boolean overwrite = intent.getBooleanExtra("com.eldanix.englishfree.extra.OVERWRITE",
                true);

        if (uri != null && to_path != null) {
            final File localFile = downloadFile(uri, to_path,
                    accept_header, unacceptable_mime_types, overwrite);
            // Cancellation takes priority over the result: a cancelled download reports CANCELLED
            // even if downloadFile returned a file. If its transfer ended in an IOException,
            // downloadFile has already sent ERROR as well.
            if (cancelled) {
                broadcastCancelled(uri);
            } else {
                // File finished downloading. Broadcast.
                if (localFile != null) {
                    // Reaching this point means the download was not cancelled and the file
                    // exists. A null result comes only from the IOException path in downloadFile,
                    // which has already broadcast ERROR.
                    final boolean autoPlayAfterDownload = intent
                            .getBooleanExtra("com.eldanix.englishfree.extra.AUTOPLAY", false);
                    final String localPath = localFile.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.eldanix.englishfree.FileDownloader.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.eldanix.englishfree.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.eldanix.englishfree.extra.TO_PATH", localPath);
                    // AUTOPLAY defaults to false and is only passed through to receivers.
                    broadcastIntent.putExtra("com.eldanix.englishfree.extra.AUTOPLAY", autoPlayAfterDownload);
                    sendBroadcast(broadcastIntent);
                }
            }
        } else {
            // uri may be null here, in which case the ERROR broadcast carries a null FROM_URI.
            broadcastError(uri, getString(R.string.error_invalid_parameters));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null
                    && action.equals("com.eldanix.englishfree.FileDownloader.action.CANCEL")) {
                String from_uri = intent.getStringExtra("com.eldanix.englishfree.extra.FROM_URI");
                // A CANCEL without FROM_URI stops whatever is running, while one with a URI must
                // match the current download. For example, while uri is a, a CANCEL for b is
                // ignored, and an empty FROM_URI matches nothing.
                if (from_uri == null
                        || (from_uri.length() > 0 && from_uri.equals(uri))) {
                    cancelled = true;
                    // Abort download task
                    if(task!=null){
                        task.aborted = true;
                    }
                }
                // A CANCEL never reaches the download queue, and the downloads queued behind the
                // cancelled one still run; onHandleIntent broadcasts CANCELLED once it returns.
                return START_NOT_STICKY;
            }
        }
        // Every other intent is passed to the IntentService queue.
        return super.onStartCommand(intent, flags, startId);
    }
}
