/*
 * Keeps a map of remote audio URIs to local cache items and runs it as an Android service, with
 * every store method forwarding to an AudioCacheMap and checking for a null cache after the
 * service is destroyed. Downloads, saves and loads of the whole map are handed to other services
 * through startService intents with string extras. Their results come back as broadcasts to three
 * inner receivers registered in onCreate, which update item status and re-broadcast under
 * AudioCache actions. The listener installed on the map both broadcasts STATUS_CHANGE and forwards
 * to an external CacheListener. onStartCommand turns intent actions into these operations, and
 * onDestroy unregisters the receivers, starts a save of the last loaded file and drops the map.
 */
package com.soldetro.burakkingsarki;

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
 * <p>
 *     This service handles downloading audio files from URIs and remembers previously
 *     downloaded files via a cache system.
 * </p>
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Null until onCreate registers it and set back to null in onDestroy, so each receiver is
     * registered and unregistered once per service lifetime.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The store every delegating method forwards to; null after onDestroy, which is why each of
     * them checks it, and replaced outright when a cache file finishes loading.
     */
    AudioCacheStore cache;
    /**
     * True between startSave and the saver's matching result broadcast.
     */
    private boolean saving;
    /**
     * True between startLoad and the loader's matching result broadcast.
     */
    private boolean loading;
    /**
     * External listener that receives every status change relayed from the map; may be null.
     */
    private CacheListener listener;
    /**
     * Name of the save in flight, or empty when none; saver broadcasts are acted on only when
     * their FILENAME equals it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty when none; loader broadcasts are acted on only when
     * their FILENAME equals it.
     */
    private String loadingFileName;
    /**
     * File the current map was last loaded from; onDestroy saves back to it, and while it stays
     * empty startSave ignores that call so nothing is written.
     */
    String loadedFileName;
    /**
     * A load waiting for the current save to finish; any saver result starts it, and starting or
     * finishing a load with the same name clears it.
     */
    String pendingFileName;
    private final Handler handler;

    /**
     * The map is created here so getters and setters work even before onCreate; the file names
     * start empty rather than null so the length checks below can read them.
     */
    public AudioCacheService() {
        this.handler = new Handler();
        this.loadedFileName = "";
        this.pendingFileName = "";
        this.cache = new AudioCacheMap();
    }

    /**
     * <p>
     *     Gets the cache item identified from the given fully qualified URI. The URI
     *     does not have to exist. Returns an empty cache item if there is no cache.
     * </p>
     *
     * @param fromUri the fully qualified URI of the remote file
     * @return the cache item for the given URI
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        // A destroyed service answers with CacheItem.empty() instead of null, so callers can read
        // the result without a null check.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * <p>
     *     Gets the cache directory that the downloaded files are written in.
     * </p>
     *
     * @return the cache directory
     */
    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * <p>
     *     Sets the {@link CacheListener} to use to propagate status changes of
     *     cache items.
     * </p>
     *
     * @param listener the {@link CacheListener} to be notified of events
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * <p>
     *     Sets the supplied key in the cache to the supplied integer value.
     * </p>
     *
     * @param fromUri the fully qualified Uri
     * @param msec the integer value
     */
    @SuppressWarnings("SameParameterValue")
    @Override
    public final void setItemInt(String fromUri, int msec) {
        // Each setter forwards to the store and does nothing at all once onDestroy has cleared
        // cache.
        if (cache != null) {
            cache.setItemInt(fromUri, msec);
        }
    }

    @Override
    public final void setItemStatusAt(String fromUri, int position, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatusAt(fromUri, position, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemPath(String fromUri, String path) {
        if (cache != null) {
            cache.setItemPath(fromUri, path);
        }
    }

    @Override
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(fromUri, flag);
        }
    }

    /**
     * <p>
     *     Starts downloading the file at the given URI into the cache directory, unless
     *     it is already cached and overwriting is not requested.
     * </p>
     *
     * @param fromUri the absolute URI of the file to be downloaded
     * @param overwrite whether to download the file over the internet if it is already in cache or not
     * @param autoplay whether the downloaded file will be played upon succession
     * @return true if the download process was initiated successfully, false otherwise
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {

        // A missing store or an empty URI fails at once, before any status is touched.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // The cache hit path needs both the map's cached flag and the file still on disk; for
        // example, if isCached is true but the file was removed, control falls through and the
        // file is downloaded again.
        if(!overwrite && cache.isCached(fromUri)){

            String toPath = cache.getItemPath(fromUri);

            if((new File(toPath)).exists()) {

                // Marks the item READY and sends ALREADY_IN_CACHE with the same FROM_URI, TO_PATH
                // and AUTOPLAY extras that a finished download carries, then returns true without
                // touching the network.
                cache.setItemStatus(fromUri, CacheItem.CacheState.READY);

                Intent intent = new Intent();
                intent.setAction("com.soldetro.burakkingsarki.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.soldetro.burakkingsarki.extra.FROM_URI", fromUri);
                intent.putExtra("com.soldetro.burakkingsarki.extra.TO_PATH", toPath);
                intent.putExtra("com.soldetro.burakkingsarki.extra.AUTOPLAY", autoplay);

                sendBroadcast(intent);

                return true;
            }
        }

        // The connectivity check comes after the cache check, so cached files are still served
        // offline while new downloads fail with false.
        if(!NetworkUtils.isConnected()) {
            return false;
        }

        // QUEUED is set before the downloader starts; FileDownloaderReceiver later moves it to
        // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

        //Make sure the cache directory exists
        File dir = new File(cache.getCacheDirectory());
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        // A fresh path is created and stored, and TO_PATH below is read back from the store, so
        // the downloader writes where the map records the file.
        String toPath = cache.createItemPath(fromUri);
        cache.setItemPath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.soldetro.burakkingsarki.extra.FROM_URI", fromUri);
        intent.putExtra("com.soldetro.burakkingsarki.extra.TO_PATH", cache.getItemPath(fromUri));
        intent.putExtra("com.soldetro.burakkingsarki.extra.ACCEPT_HEADER", "audio/*");      //Accept header asking for audio content
        intent.putExtra("com.soldetro.burakkingsarki.extra.AUTOPLAY", autoplay);
        // The downloader always receives OVERWRITE false; the caller's overwrite only decides
        // whether the cached copy is bypassed above.
        intent.putExtra("com.soldetro.burakkingsarki.extra.OVERWRITE", false);

        // The list handed to the downloader as unacceptable MIME types holds one entry.
        ArrayList<String> invalidMimeTypes = new ArrayList<>();
        invalidMimeTypes.add("text/html");

        intent.putStringArrayListExtra("com.soldetro.burakkingsarki.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);

        startService(intent);

        return true;
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE; used for saver and loader errors and
     * for download errors that carry no message.
     */
    final void broadcastError() {
        Intent intent_ = new Intent();
        intent_.setAction("com.soldetro.burakkingsarki.AudioCache.broadcast.ERROR");
        intent_.addCategory(Intent.CATEGORY_DEFAULT);
        intent_.putExtra("com.soldetro.burakkingsarki.extra.FILE", "");
        sendBroadcast(intent_);
    }

    /**
     * The status travels as the enum constant's name, so a receiver can turn it back into a
     * CacheState with valueOf.
     */
    final void broadcastStatusChange(String file, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.soldetro.burakkingsarki.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soldetro.burakkingsarki.extra.STATUS", status.name());
        intent.putExtra("com.soldetro.burakkingsarki.extra.FILE", file);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cache != null && cache.hasItem(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String fromUri) {
        return cache != null ? cache.getItemStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getItemPath(String fromUri) {
        return cache != null ? cache.getItemPath(fromUri) : "";
    }

    @Override
    public final String getItemFileName(String fromUri) {
        return cache != null ? cache.getItemFileName(fromUri) : "";
    }

    @Override
    public final String createItemPath(String fromUri) {
        return cache != null ? cache.createItemPath(fromUri) : "";
    }

    /**
     * Ignores a null or empty name or a destroyed store; a repeat request for the name already
     * being saved is dropped. A different name replaces savingFileName, so the earlier save's
     * result no longer matches: saving "a" then "b" before "a" finishes means the SAVED broadcast
     * for "a" is ignored.
     */
    final void startSave(String fileName) {

        if(fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }

        if(!fileName.equals(savingFileName)) {

            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The whole map is parceled into the intent; the cast needs cache to hold an
            // AudioCacheMap, which is what this class assigns to it.
            intent.putExtra("com.soldetro.burakkingsarki.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.soldetro.burakkingsarki.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Same guards and de-duplication as startSave, keyed on loadingFileName.
     */
    final void startLoad(String fileName) {

        if(fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }

        if(!fileName.equals(loadingFileName)) {

            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.soldetro.burakkingsarki.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);

            // Clearing the pending name here stops the saver receiver from starting the same load
            // a second time.
            if(fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns false without a store, URI, network or cached entry, and true otherwise even though
     * deletion itself runs later; its outcome arrives as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(String fromUri) {

        if(cache == null || fromUri == null || fromUri.length() <= 0 ||
        !NetworkUtils.isConnected()) {
            return false;
        }

        if(!cache.isCached(fromUri)) {
            return false;
        }

        final String toPath = cache.getItemPath(fromUri);

        // No path recorded, so there is nothing to delete
        if(toPath == null || toPath.length() <= 0) {
            return true;
        }

        // When the file exists, FileDeleteTask removes it and reports through the callback; the
        // state changes and broadcasts happen only in that callback.
        if((new File(toPath)).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    if (deleted) {
                        // After deletion the item is unflagged but its status becomes READY, not
                        // NONE. The service's own setters skip the cache once onDestroy cleared it.
                        setItemFlag(fromUri, false);
                        setItemStatus(fromUri, CacheItem.CacheState.READY);

                        Intent intent_ = new Intent();
                        intent_.setAction("com.soldetro.burakkingsarki.AudioCache.broadcast.DELETED");
                        intent_.addCategory(Intent.CATEGORY_DEFAULT);
                        intent_.putExtra("com.soldetro.burakkingsarki.extra.FROM_URI", fromUri);
                        intent_.putExtra("com.soldetro.burakkingsarki.extra.TO_PATH", toPath);
                        sendBroadcast(intent_);
                    } else {
                        // The error text comes from a string resource formatted with the path that
                        // failed to delete.
                        String errorMessage = getString(R.string.unable_to_delete_file, toPath);

                        Intent intent_ = new Intent();
                        intent_.setAction("com.soldetro.burakkingsarki.AudioCache.broadcast.ERROR");
                        intent_.addCategory(Intent.CATEGORY_DEFAULT);
                        intent_.putExtra("com.soldetro.burakkingsarki.extra.ERROR_MESSAGE", errorMessage);
                        intent_.putExtra("com.soldetro.burakkingsarki.extra.FILE", fromUri);
                        sendBroadcast(intent_);
                    }
                }
            });
            task.execute(toPath);
        }else{
            // The file is already gone, so the entry is unflagged and marked READY at once, and no
            // broadcast is sent for it.
            cache.setItemFlag(fromUri, false);
            cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
        }

        return true;
    }

    final void broadcastCancelled(String fileName) {
        Intent intent_ = new Intent();
        intent_.setAction("com.soldetro.burakkingsarki.AudioCache.broadcast.CANCELLED");
        intent_.addCategory(Intent.CATEGORY_DEFAULT);
        intent_.putExtra("com.soldetro.burakkingsarki.extra.FILENAME", fileName);
        sendBroadcast(intent_);
    }

    /**
     * Bound clients get a ServiceBinder built around this service, so they can call its methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {

        // Replaces a missing map or the shared EMPTY instance, so the listener below is never
        // installed on the shared empty map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change reported by the map becomes a STATUS_CHANGE broadcast and is then
        // passed to the external listener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String toPath, CacheItem.CacheState status) {
                broadcastStatusChange(toPath, status);
                if (listener != null) {
                    listener.onStatusChanged(toPath, status);
                }
            }
        });

        // The null guards keep a receiver from being registered twice if one is already present.
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.soldetro.burakkingsarki.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.soldetro.burakkingsarki.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.soldetro.burakkingsarki.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.soldetro.burakkingsarki.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.soldetro.burakkingsarki.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.soldetro.burakkingsarki.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.soldetro.burakkingsarki.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A newly registered saver receiver starts with no save in flight, since results
                // of earlier saves could not reach it.
                saving = false;
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.soldetro.burakkingsarki.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.soldetro.burakkingsarki.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.soldetro.burakkingsarki.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 the flag overload is used, and RECEIVER_NOT_EXPORTED lets only this app's own
     * broadcasts reach the receiver; older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, then the save of loadedFileName is started while cache is
     * still set, because startSave returns early on a null store. Since the saver receiver is
     * already gone, that save's result is not handled here.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        startSave(loadedFileName);

        if(cache != null) {
            // The map's listener is detached before the reference is dropped, so later status
            // changes no longer reach this service's broadcasts or the external listener.
            cache.setListener(null);
        }

        cache = null;
    }

    /**
     * Maps each action to an operation; START and SET_ITEM only ensure the service is running.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * intents are still pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if(action.equals("com.soldetro.burakkingsarki.AudioCache.action.START")) {
            // Nothing to do for this action
        }else if(action.equals("com.soldetro.burakkingsarki.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FILENAME");
            if(fileName == null || fileName.length() == 0) {
                // A save or load request without a FILENAME falls back to one fixed cache file
                // name.
                fileName = "com.soldetro.burakkingsarki_cache.dat";
            }
            startSave(fileName);
        }else if(action.equals("com.soldetro.burakkingsarki.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FILENAME");
            if(fileName == null || fileName.length() == 0) {
                fileName = "com.soldetro.burakkingsarki_cache.dat";
            }
            startLoad(fileName);
        }else if(action.equals("com.soldetro.burakkingsarki.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        }else if(action.equals("com.soldetro.burakkingsarki.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.soldetro.burakkingsarki.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.soldetro.burakkingsarki.extra.AUTOPLAY", false);
            this.download(fromUri, overwrite, autoplay);
        }else if(action.equals("com.soldetro.burakkingsarki.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FROM_URI");
            this.deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Turns downloader broadcasts into status changes and AudioCache broadcasts; every branch
     * ignores URIs the map does not already hold, so unknown downloads never create entries.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.soldetro.burakkingsarki.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {

                    String toPath = intent.getStringExtra("com.soldetro.burakkingsarki.extra.TO_PATH");
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    Intent intent_ = new Intent();
                    intent_.setAction("com.soldetro.burakkingsarki.AudioCache.broadcast.DOWNLOADING");
                    intent_.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_.putExtra("com.soldetro.burakkingsarki.extra.FROM_URI", fromUri);
                    intent_.putExtra("com.soldetro.burakkingsarki.extra.TO_PATH", toPath);
                    sendBroadcast(intent_);
                }
            }

            if ("com.soldetro.burakkingsarki.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {

                    String toPath = intent.getStringExtra("com.soldetro.burakkingsarki.extra.TO_PATH");
                    // The flag marks the file as present on disk; deleteCachedFile clears it
                    // again.
                    cache.setItemFlag(fromUri, true);
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // AUTOPLAY is echoed from the downloader's broadcast, which carries the value
                    // download put in the intent it sent.
                    boolean autoplay = intent.getBooleanExtra("com.soldetro.burakkingsarki.extra.AUTOPLAY", false);

                    Intent intent_ = new Intent();
                    intent_.setAction("com.soldetro.burakkingsarki.AudioCache.broadcast.DOWNLOADED");
                    intent_.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_.putExtra("com.soldetro.burakkingsarki.extra.FROM_URI", fromUri);
                    intent_.putExtra("com.soldetro.burakkingsarki.extra.TO_PATH", toPath);
                    intent_.putExtra("com.soldetro.burakkingsarki.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent_);
                }
            }else if("com.soldetro.burakkingsarki.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }

            }else if("com.soldetro.burakkingsarki.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

                    // A non-empty error message is sent as ERROR_MESSAGE, with the URI as FILE.
                    // Otherwise broadcastError sends an empty FILE.
                    String errorMsg = intent.getStringExtra("com.soldetro.burakkingsarki.extra.ERROR_MESSAGE");
                    // Example: an ERROR with message "timeout" is re-sent with that message and
                    // FILE set to the URI; an ERROR with no message produces a broadcast with an
                    // empty FILE.
                    if(errorMsg != null && errorMsg.length() > 0) {
                        Intent intent_ = new Intent();
                        intent_.setAction("com.soldetro.burakkingsarki.AudioCache.broadcast.ERROR");
                        intent_.addCategory(Intent.CATEGORY_DEFAULT);
                        intent_.putExtra("com.soldetro.burakkingsarki.extra.ERROR_MESSAGE", errorMsg);
                        intent_.putExtra("com.soldetro.burakkingsarki.extra.FILE", fromUri);
                        sendBroadcast(intent_);
                    }else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Every saver result, whether SAVED, CANCELLED or ERROR, ends the matching save and then
     * starts any pending load. A load queued during a save therefore runs however the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.soldetro.burakkingsarki.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {

                    Intent intent_ = new Intent();
                    intent_.setAction("com.soldetro.burakkingsarki.AudioCache.broadcast.SAVED");
                    intent_.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_.putExtra("com.soldetro.burakkingsarki.extra.FILENAME", fileName);
                    sendBroadcast(intent_);

                    saving = false;
                    savingFileName = "";

                    // Starts the queued load now that no save is running, then empties the queue.
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }else if("com.soldetro.burakkingsarki.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }else if("com.soldetro.burakkingsarki.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results matched by loadingFileName; only LOADED changes the map, while
     * CANCELLED and ERROR leave the current map and loadedFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.soldetro.burakkingsarki.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FILENAME");

                if(fileName != null && fileName.equals(loadingFileName)) {

                    // Recording the name means onDestroy later saves the map back to the same file
                    // it came from.
                    loadedFileName = fileName;
                    // The parceled map from the loader replaces the store outright, so items set
                    // before the load finished are not merged into it.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.soldetro.burakkingsarki.extra.AUDIO_CACHE");

                    if(fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The incoming map gets the same relaying listener that onCreate installs, so
                    // its status changes keep producing broadcasts and reaching the external
                    // listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String toPath, CacheItem.CacheState status) {
                            broadcastStatusChange(toPath, status);
                            if (listener != null) {
                                listener.onStatusChanged(toPath, status);
                            }
                        }
                    });

                    Intent intent_ = new Intent();
                    intent_.setAction("com.soldetro.burakkingsarki.AudioCache.broadcast.LOADED");
                    intent_.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_.putExtra("com.soldetro.burakkingsarki.extra.FILENAME", fileName);
                    sendBroadcast(intent_);

                    // The load is marked finished only after the LOADED broadcast has gone out.
                    loading = false;
                    loadingFileName = "";
                }
            }else if("com.soldetro.burakkingsarki.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    // A cancelled load is reported under the shared CANCELLED action, and saves
                    // use the same action, so only the FILENAME extra shows which operation
                    // stopped.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }else if("com.soldetro.burakkingsarki.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.soldetro.burakkingsarki.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    // A failed load gets the generic error with an empty FILE, like a failed save.
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
