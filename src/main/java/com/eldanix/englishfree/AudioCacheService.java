/*
 * Keeps a map from remote audio URIs to local cached files and their status, and runs the
 * downloads, saves and loads of that map through three helper services: FileDownloader,
 * AudioCacheSaver and AudioCacheLoader. Requests come in as onStartCommand intents or as direct
 * calls from bound clients, and each one starts a helper service with an explicit intent. Results
 * come back as broadcasts that three nested receivers, registered in onCreate, turn into cacheMap
 * updates and then re-broadcast under the AudioCache action names. The savingFilename and
 * loadingFilename fields stop a second save or load of the same file from starting while one is
 * pending, and a non-empty lastFile is loaded once a save finishes. The read methods delegate to
 * cacheMap and fall back to empty values once onDestroy has set it to null.
 */
package com.eldanix.englishfree;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as both an Android service and an AudioCache, so bound clients can call the cache methods
 * directly while other components drive it with start intents.
 */
public class AudioCacheService extends Service implements AudioCache {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();
    /**
     * Name of the file the map was last saved to or loaded from, and the name onDestroy saves
     * under; while it is empty, saveCache does nothing.
     */
    String cacheFileName = "";
    /**
     * When non-empty, names a cache file that the saver receiver loads after the pending save
     * ends, whatever its outcome; loadCache and the loader receiver clear it once that file is
     * being or has been loaded.
     */
    String lastFile = "";
    /**
     * Replaced as a whole when the loader receiver gets LOADED, and set to null in onDestroy,
     * which is why every delegating method checks it for null first.
     */
    AudioCache cacheMap = new AudioCacheMap();
    AudioCacheCallback listener;
    /**
     * Set while an AudioCacheSaver request is pending; savingFilename is the value that actually
     * blocks a repeat save and that the saver receiver matches results against.
     */
    boolean saving;
    String savingFilename;
    /**
     * Same pairing for AudioCacheLoader requests; the loader receiver drops any result whose
     * filename differs from loadingFilename.
     */
    boolean loading;
    String loadingFilename;

    public AudioCacheService() {
        super();
    }

    /**
     * Wraps this instance in a LocalBinder, so only clients in the same process can reach the
     * service object through the binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Swaps in a fresh map if the current one is null or is the shared AudioCacheMap.EMPTY
     * instance, so listeners and updates never land on that shared object. Each receiver is
     * created only when its field is null, so a receiver is never registered twice.
     */
    @Override
    public void onCreate() {
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        cacheMap.setListener(new ServiceCacheListener(this));
        if (downloaderReceiver == null) {
            // A broadcast reaches this receiver only if its action is one of the four
            // FileDownloader actions added here; the DEFAULT category lets broadcasts that carry
            // that category match as well.
            IntentFilter downloaderFilter = new IntentFilter("com.eldanix.englishfree.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.eldanix.englishfree.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.eldanix.englishfree.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.eldanix.englishfree.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerPackageReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.eldanix.englishfree.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.eldanix.englishfree.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.eldanix.englishfree.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerPackageReceiver(saverReceiver, saverFilter);
                // Clears any stale save state at the moment the saver receiver starts listening,
                // so no earlier filename can block a new save.
                this.saving = false;
                this.savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.eldanix.englishfree.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.eldanix.englishfree.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.eldanix.englishfree.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerPackageReceiver(loaderReceiver, loaderFilter);
                this.loading = false;
                this.loadingFilename = "";
            }
        }
    }

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts from other apps can't
     * reach it; older releases have no such flag and use the two-argument form.
     */
    private void registerPackageReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters each receiver and clears its pending state before the final save. Because
     * savingFilename is reset to empty first, the guard in saveCache can't block this save. The
     * saver receiver is already gone, so the result of this save is never seen here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.saving = false;
            this.savingFilename = "";
        }
        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loading = false;
            this.loadingFilename = "";
        }
        saveCache(cacheFileName);
        // Detaches the listener before the map is dropped, so the map no longer calls back into
        // this destroyed service.
        if (cacheMap != null) {
            cacheMap.setListener(null);
        }
        cacheMap = null;
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind again, when new clients
     * bind after all earlier ones have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM are accepted but do nothing here.
     * START_NOT_STICKY means the system won't restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.eldanix.englishfree.AudioCache.action.START")) {
        } else if (action.equals("com.eldanix.englishfree.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the default name, so SAVE_CACHE with
            // no extra saves to com.eldanix.englishfree_cache.dat and also makes that the name
            // onDestroy uses.
            cacheFileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                cacheFileName = "com.eldanix.englishfree_cache.dat";
            }
            saveCache(cacheFileName);
        } else if (action.equals("com.eldanix.englishfree.AudioCache.action.LOAD_CACHE")) {
            // Uses the same default name as SAVE_CACHE, so a plain SAVE_CACHE followed by a plain
            // LOAD_CACHE round-trips the same file.
            cacheFileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                cacheFileName = "com.eldanix.englishfree_cache.dat";
            }
            loadCache(cacheFileName);
        } else if (action.equals("com.eldanix.englishfree.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.eldanix.englishfree.AudioCache.action.DOWNLOAD")) {
            // If the OVERWRITE or AUTOPLAY extras are missing they read as false; a null FROM_URI
            // is rejected inside download.
            String fileUri = intent.getStringExtra("com.eldanix.englishfree.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.eldanix.englishfree.extra.OVERWRITE", false);
            boolean playWhenReady = intent.getBooleanExtra("com.eldanix.englishfree.extra.AUTOPLAY", false);
            download(fileUri, overwrite, playWhenReady);
        } else if (action.equals("com.eldanix.englishfree.AudioCache.action.DELETE")) {
            String fileUri = intent.getStringExtra("com.eldanix.englishfree.extra.FROM_URI");
            deleteFile(fileUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Sends the whole map to AudioCacheSaver as a Parcelable extra, so cacheMap must be an
     * AudioCacheMap or the cast throws ClassCastException. A request for the name already being
     * saved is skipped. A different name replaces savingFilename, so the receiver then ignores the
     * earlier save's result.
     */
    private void saveCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheMap != null) {
            if (!cacheFileName.equals(savingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // put the data to save in the intent
                intent.putExtra("com.eldanix.englishfree.extra.AUDIO_CACHE", (AudioCacheMap)this.cacheMap);
                intent.putExtra("com.eldanix.englishfree.extra.FILENAME", cacheFileName);
                this.saving = true;
                this.savingFilename = cacheFileName;
                // start the save service task from this service now
                startService(intent);
            }
        }
    }

    /**
     * Sends only the file name; the loaded map comes back in the LOADED broadcast. Clearing
     * lastFile when it names this file stops the saver receiver from starting the same load again
     * after a save ends.
     */
    final void loadCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheMap != null) {
            if (!cacheFileName.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                // put the name of the file to load into the intent
                intent.putExtra("com.eldanix.englishfree.extra.FILENAME", cacheFileName);
                this.loading = true;
                this.loadingFilename = cacheFileName;
                // start the load service task from this service now
                startService(intent);
                if (cacheFileName.equals(lastFile)) {
                    lastFile = "";
                }
            }
        }
    }

    /**
     * These read methods delegate to cacheMap; after onDestroy sets it to null they return an
     * empty string, AudioStatus.NONE, CacheItem.empty() or false instead of throwing.
     */
    @Override
    public final String createPath(String fromUri) {
        return cacheMap != null? cacheMap.createPath(fromUri) : "";
    }

    @Override
    public final String getAudioCacheDir() {
        return cacheMap != null? cacheMap.getAudioCacheDir() : "";
    }

    @Override
    public final AudioStatus getStatus(String fromUri) {
        return cacheMap != null? cacheMap.getStatus(fromUri) : AudioStatus.NONE;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return cacheMap != null? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getPath(String uri) {
        return cacheMap != null? cacheMap.getPath(uri) : "";
    }

    @Override
    public final String getUrl(String path) {
        return cacheMap != null? cacheMap.getUrl(path) : "";
    }

    @Override
    public final boolean isLoaded(String fromUri) {
        return cacheMap != null? cacheMap.isLoaded(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    @Override
    public final void setListener(AudioCacheCallback listener) {
        // Only stores the callback; the map's own listener is the separate ServiceCacheListener
        // set in onCreate.
        this.listener = listener;
    }

    /**
     * These write methods do nothing once cacheMap is null, so updates that arrive after onDestroy
     * are dropped silently.
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int progress, AudioStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, AudioStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setCached(String fromUri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, cached);
        }
    }

    @Override
    public final void setPath(String fromUri, String toPath) {
        if (cacheMap != null) {
            cacheMap.setPath(fromUri, toPath);
        }
    }

    /**
     * Download a file.
     *
     * @param fromUri The online file that will be saved and played.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean playWhenReady) {
        // Returns true when the file is served from the cache or a download is queued. It returns
        // false for a null map, a null or empty URI, or no network. For example, with overwrite
        // false, a cached entry and an existing file, it sets READY and broadcasts
        // ALREADY_IN_CACHE without checking the network. A cached entry whose file has vanished
        // falls through to a new download.
        boolean downloaded;
        boolean isOk = cacheMap != null && fromUri != null && fromUri.length() > 0;
        downloaded = false;
        if (isOk) {
            // Overwrite true skips this shortcut entirely, so the file is downloaded again even if
            // it is cached.
            if (!overwrite && cacheMap.isCached(fromUri)) { //playable
                String toPath = cacheMap.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    // show the file was downloaded
                    cacheMap.setStatus(fromUri, AudioStatus.READY);
                    // send a broadcast of the result to make it playable
                    Intent intent = new Intent();
                    intent.setAction("com.eldanix.englishfree.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.eldanix.englishfree.extra.FROM_URI", fromUri);
                    intent.putExtra("com.eldanix.englishfree.extra.TO_PATH", toPath);
                    intent.putExtra("com.eldanix.englishfree.extra.AUTOPLAY", playWhenReady);
                    sendBroadcast(intent);
                    // Returns right away so the ALREADY_IN_CACHE broadcast is the only result; no
                    // downloader is started and the status stays READY.
                    downloaded = true;
                    return downloaded;
                }
            }
            // not cached, overwritten or the cached file is missing: download it
            if (NetworkUtil.isAvailable()) {
                // mark the file as queued for download
                cacheMap.setStatus(fromUri, AudioStatus.QUEUED);
                // True here only means the request was queued. Whether it succeeds arrives later
                // through FileDownloaderReceiver as DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                downloaded = true;

                // make the audio cache directory if it doesn't exist
                File dir = new File(cacheMap.getAudioCacheDir());
                // The result of mkdirs is ignored; it also returns false when the directory
                // already exists, which is the normal case after the first download.
                dir.mkdirs();

                // make the audio cached file path
                String toPath = cacheMap.createPath(fromUri);
                // remember the path of the cached file
                cacheMap.setPath(fromUri, toPath);

                // create the service downloader intent
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                // add some data to the intent
                intent.putExtra("com.eldanix.englishfree.extra.FROM_URI", fromUri);
                // Reads back the path just stored with setPath, so the downloader writes to the
                // same path the map will report for this URI.
                intent.putExtra("com.eldanix.englishfree.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.eldanix.englishfree.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.eldanix.englishfree.extra.AUTOPLAY", playWhenReady);
                // The caller's overwrite flag only decides whether the cache shortcut above is
                // skipped; the downloader is always sent false.
                intent.putExtra("com.eldanix.englishfree.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.eldanix.englishfree.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // start the downloader service task from this service now
                startService(intent);
            }
        }
        return downloaded;
    }

    /**
     * Cancel the downloading of a file.
     *
     * @param fileUrl The online file being downloaded.
     */
    public final void cancelDownload(String fileUrl) {
        // Sends a CANCEL to FileDownloader only when the status is DOWNLOADING; a QUEUED item or
        // any other status is left alone. The confirmation comes back as a CANCELLED broadcast,
        // which sets the CANCELLED status in FileDownloaderReceiver.
        if (cacheMap != null) {
            if (fileUrl != null && fileUrl.length() > 0) {
                AudioStatus status = cacheMap.getStatus(fileUrl);
                if (status != AudioStatus.QUEUED) {
                    if (status == AudioStatus.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.eldanix.englishfree.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                        cancelIntent.putExtra("com.eldanix.englishfree.extra.FROM_URI", fileUrl);
                        startService(cancelIntent);
                    }
                }
            }
        }
    }

    /**
     * Delete a file.
     *
     * @param fromUrl The online file that will be deleted.
     */
    public final boolean deleteFile(final String fromUrl) {
        // Returns true for a valid URI when the network is available and the item is cached, and
        // false otherwise. The network check is part of the same condition, so with no network
        // nothing is deleted. If the file still exists, it is deleted on a background task. If the
        // file is already gone, the entry is simply marked not cached and READY.
        boolean deleted = cacheMap != null && fromUrl != null && fromUrl.length() > 0;
        if (deleted) {
            if (NetworkUtil.isAvailable() && cacheMap.isCached(fromUrl)) {
                final String filePath = cacheMap.getPath(fromUrl);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The callback gets the service, the URL and the path, so the work that
                        // follows the delete can find both the map entry and the file.
                        FileDeleteTask deleteTask = new FileDeleteTask(new DeleteCallback(this, fromUrl, filePath));
                        deleteTask.execute(filePath);
                    } else { // show deleted item as ready (but not cached now)
                        cacheMap.setCached(fromUrl, false);
                        cacheMap.setStatus(fromUrl, AudioStatus.READY);
                    }
                }
            } else {
                deleted = false;
            }
        }
        return deleted;
    }

    /**
     * Broadcast a status change of a cached item.
     *
     * @param status The item status.
     */
    final void broadcastStatus(String fromUrl, AudioStatus status) {
        // Sends the status as its enum name string rather than as the enum value, and the URL
        // under the FILE extra.
        Intent intent = new Intent();
        intent.setAction("com.eldanix.englishfree.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldanix.englishfree.extra.STATUS", status.name());
        intent.putExtra("com.eldanix.englishfree.extra.FILE", fromUrl);
        sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE extra, for failures that aren't tied to one file, such as
     * a failed save or load or a download error with no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.eldanix.englishfree.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldanix.englishfree.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastError but names the failing file in FILE.
     */
    final void broadcastErrorFile(String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.eldanix.englishfree.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldanix.englishfree.extra.FILE", filePath);
        sendBroadcast(intent);
    }

    /**
     * Sends an ERROR that also carries ERROR_MESSAGE; FileDownloaderReceiver uses it only when the
     * downloader supplied a non-empty message.
     */
    final void broadcastErrorMessage(String fromUrl, String message) {
        Intent intent = new Intent();
        intent.setAction("com.eldanix.englishfree.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldanix.englishfree.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.eldanix.englishfree.extra.FILE", fromUrl);
        sendBroadcast(intent);
    }

    /**
     * Passes the AUTOPLAY flag from the original download request through, so listeners can decide
     * whether to start playback.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean playWhenReady) {
        Intent intent = new Intent();
        intent.setAction("com.eldanix.englishfree.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldanix.englishfree.extra.FROM_URI", fromUri);
        intent.putExtra("com.eldanix.englishfree.extra.TO_PATH", toPath);
        intent.putExtra("com.eldanix.englishfree.extra.AUTOPLAY", playWhenReady);
        sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the download broadcasts, so one listener can
     * handle both.
     */
    final void broadcastDeleted(String fromUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.eldanix.englishfree.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldanix.englishfree.extra.FROM_URI", fromUrl);
        intent.putExtra("com.eldanix.englishfree.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.eldanix.englishfree.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldanix.englishfree.extra.FROM_URI", fromUrl);
        intent.putExtra("com.eldanix.englishfree.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    /**
     * Sent only by the saver receiver, and only for the filename that was pending.
     */
    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.eldanix.englishfree.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldanix.englishfree.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Sent after the new map has replaced cacheMap, so listeners that query the service after this
     * see the loaded data.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.eldanix.englishfree.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldanix.englishfree.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers; the filename is the only thing that tells the two
     * cases apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.eldanix.englishfree.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldanix.englishfree.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. Results for URIs
     * where cacheMap.isLoaded is false are ignored. cacheMap is used without a null check; it is
     * only set to null in onDestroy, after this receiver has been unregistered.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eldanix.englishfree.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.eldanix.englishfree.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && service.cacheMap.isLoaded(fromUrl)) {
                    String toPath = intent.getStringExtra("com.eldanix.englishfree.extra.TO_PATH");
                    service.cacheMap.setStatus(fromUrl, AudioStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUrl, toPath);
                }
            }
            // This if starts a new chain instead of continuing with else, but the actions differ,
            // so at most one branch runs for each broadcast.
            if ("com.eldanix.englishfree.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.eldanix.englishfree.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && service.cacheMap.isLoaded(fromUrl)) {
                    // the file has been cached
                    String toPath = intent.getStringExtra("com.eldanix.englishfree.extra.TO_PATH");
                    // Marks the entry cached before setting DOWNLOADED, so anyone who sees the new
                    // status also sees isCached as true.
                    service.cacheMap.setCached(fromUrl, true);
                    service.cacheMap.setStatus(fromUrl, AudioStatus.DOWNLOADED);
                    boolean playWhenReady = intent.getBooleanExtra("com.eldanix.englishfree.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUrl, toPath, playWhenReady);
                }
            } else if ("com.eldanix.englishfree.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.eldanix.englishfree.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && service.cacheMap.isLoaded(fromUrl)) {
                    // cancelled
                    service.cacheMap.setStatus(fromUrl, AudioStatus.CANCELLED);
                }
            } else if ("com.eldanix.englishfree.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.eldanix.englishfree.extra.FROM_URI");
                // The status becomes ERROR before the error broadcast goes out, so listeners that
                // query getStatus see the failure.
                if (fromUrl != null && fromUrl.length() > 0 && service.cacheMap.isLoaded(fromUrl)) {
                    service.cacheMap.setStatus(fromUrl, AudioStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.eldanix.englishfree.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        service.broadcastErrorMessage(fromUrl, errorMessage);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the filename in savingFilename, so results from a save that
     * was replaced by a newer one are dropped. Saved, cancelled and error results all clear the
     * save state and then load any pending lastFile.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eldanix.englishfree.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
                // Clears savingFilename before loadCache runs; loadCache checks only
                // loadingFilename, so the pending load isn't blocked by the save that just ended.
                if (fileName != null && fileName.equals(service.savingFilename)) {
                    service.broadcastSaved(fileName);
                    service.saving = false;
                    service.savingFilename = "";
                    if (service.lastFile != null && service.lastFile.length() > 0) {
                        service.loadCache(service.lastFile);
                        service.lastFile = "";
                    }
                }
            } else if ("com.eldanix.englishfree.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
                // A cancelled save still releases the guard and runs the pending load, exactly
                // like a successful one.
                if (fileName != null && fileName.equals(service.savingFilename)) {
                    service.broadcastCancelled(fileName);
                    service.saving = false;
                    service.savingFilename = "";
                    if (service.lastFile != null && service.lastFile.length() > 0) {
                        service.loadCache(service.lastFile);
                        service.lastFile = "";
                    }
                }
            } else if ("com.eldanix.englishfree.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
                // An error also ends the save and runs the pending load; the error broadcast
                // carries no filename.
                if (fileName != null && fileName.equals(service.savingFilename)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFilename = "";
                    if (service.lastFile != null && service.lastFile.length() > 0) {
                        service.loadCache(service.lastFile);
                        service.lastFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results only for the filename in loadingFilename. On LOADED the whole map is
     * replaced by the one in the broadcast; cancelled and error results keep the current map and
     * only clear the load state.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eldanix.englishfree.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFilename)) {
                    // Records the loaded name, so later saves, including the one in onDestroy,
                    // write back to the file the map came from.
                    service.cacheFileName = fileName;
                    // Replaces the map outright; entries only in the old in-memory map are not
                    // merged into the new one.
                    service.cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.eldanix.englishfree.extra.AUDIO_CACHE");
                    if (fileName.equals(service.lastFile)) {
                        service.lastFile = "";
                    }
                    // Gives the new map a LoaderCacheListener built from this receiver, in place
                    // of the ServiceCacheListener that onCreate set on the earlier map.
                    service.cacheMap.setListener(new LoaderCacheListener(this));
                    service.broadcastLoaded(fileName);
                    service.loading = false;
                    service.loadingFilename = "";
                }
            } else if ("com.eldanix.englishfree.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFilename)) {
                    // A cancelled load only clears the guard; cacheFileName and the map keep their
                    // earlier values.
                    service.broadcastCancelled(fileName);
                    service.loading = false;
                    service.loadingFilename = "";
                }
            } else if ("com.eldanix.englishfree.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFilename)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFilename = "";
                }
            }
        }
    }
}
