package com.soldetro.burakkingsarki;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.soldetro.burakkingsarki.Playlist.PlaylistBuilder;
import com.soldetro.burakkingsarki.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Actions:
 * - CANCEL: cancel any ongoing processing and shutdown service immediately.
 * - LOAD: load playlist with provided filename.
 *   Intent extras:
 *   - FILENAME: name of the file to open. If null or empty, ERROR is broadcasted.
 *   - MAX_AGE_MILLISECS: max age of file in milliseconds (relative to the file's timestamp).
 *     If not specified. Defaults to 86,400,000 (1 day). A value of 0 or less disables
 *     the age check.
 *   If the playlist could not be loaded, PLAYLIST_NOT_LOADED is broadcasted. If loading
 *   was cancelled, ERROR is broadcasted. Else, PLAYLIST_LOADED is broadcasted on success.
 * - EXPAND: expand current playlist with data from Resources.
 *   Intent extras (mandatory unless specified):
 *   - FILES_RES_ID (int resource id)
 *   - TITLES_RES_ID (int resource id)
 *   - DESCRIPTIONS_RES_ID (int resource id)
 *   - TRACK_TYPES_RES_ID (int resource id)
 *   - FILENAME: if not empty and SAVE_AFTER_EXPANDING is true, the updated
 *     playlist will be saved to it.
 *   - SAVE_AFTER_EXPANDING [boolean, optional, default=false]: playlist will
 *     be saved after expanding if FILENAME is not empty.
 * - SAVE: save current playlist to disk with given filename (mandatory).
 *   If unsuccesful, ERROR is broadcasted. Else, PLAYLIST_SAVED is then broadcasted.
 *
 * Broadcasts:
 * - PLAYLIST_SAVED: when playlist has been successfully saved to file.
 *   Intent extras: FILENAME: name of the saved file.
 * - ERROR: when any error happens
 *   Intent extras: STATUS: the current PlaylistStatus status.
 *   Intent extras: PLAYLIST_ID and/or FILENAME if available.
 *
 * - PLAYLIST_NOT_LOADED: when no playlist could be loaded from file, when LOAD was
 *   the last action requested. Intent extras: STATUS, FILENAME.
 * - PLAYLIST_LOADED: when a playlist could be loaded from file, when LOAD was
 *   the last action requested.
 *
 * - PLAYLIST_EXPANDED: when current playlist has been expanded, no matter how many items
 *   were added. Intent extras: PLAYLIST_ID: ID of expanded playlist.
 */
public class Audio235865_PlaylistManager extends IntentService {

    /* INTENT ACTIONS AND BROADCASTS */
    public static final String START_CANCEL = "com.soldetro.burakkingsarki.Audio235865.PlaylistManager.action.CANCEL";

    public static final String ACTION_LOAD = "com.soldetro.burakkingsarki.Audio235865.PlaylistManager.action.LOAD";
    public static final String BROADCAST_LOADED = "com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.soldetro.burakkingsarki.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND = "com.soldetro.burakkingsarki.Audio235865.PlaylistManager.action.EXPAND";
    public static final String BROADCAST_EXPANDED = "com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_FILES_RES_ID = "com.soldetro.burakkingsarki.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.soldetro.burakkingsarki.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soldetro.burakkingsarki.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soldetro.burakkingsarki.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soldetro.burakkingsarki.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = "com.soldetro.burakkingsarki.Audio235865.PlaylistManager.action.SAVE";
    public static final String BROADCAST_SAVED = "com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.soldetro.burakkingsarki.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.soldetro.burakkingsarki.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.soldetro.burakkingsarki.PlaylistManager.extra.FILENAME";


    /* STATUS */

    /** Preferences file for SharedPreferences */
    private static final String PREFS_FILENAME =
            "com.soldetro.burakkingsarki.Audio235865.PlaylistManager";

    /** Preferences key for current status of the playlist manager */
    private static final String PREFS_PLAYLIST_MANAGER_STATUS_KEY = "STATUS";



    /** True if processing has been cancelled, false otherwise. */
    private volatile boolean cancelled;


    /** Current status of the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when nothing has been stored yet. Any context works because the preferences
     * file is fixed.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                contextWrapper.getSharedPreferences( PREFS_FILENAME, MODE_PRIVATE);
        if (settings != null && settings.contains( PREFS_PLAYLIST_MANAGER_STATUS_KEY )){
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant. Renaming a constant therefore affects previously saved
            // preferences.
            status = PlaylistStatus.valueOf(
                    settings.getString(
                            PREFS_PLAYLIST_MANAGER_STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()
                    ));
        }
        return status;
    }

    private void saveStatus( PlaylistStatus newStatus ){

        // The in-memory copy is set first. broadcastError and the NOT_LOADED broadcast read it,
        // not the preferences.
        status = newStatus;

        /* store new status so that it can be retrieved by readStatus() */
        SharedPreferences settings = getSharedPreferences(
                PREFS_FILENAME, MODE_PRIVATE
        );

        if (null != settings){
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null){
                editor.putString( PREFS_PLAYLIST_MANAGER_STATUS_KEY, newStatus.name() );
                // commit() writes synchronously, so a static readStatus() call from another
                // component sees the new status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read persisted status, so they reflect the last state written by any instance
     * of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }


    /** Broadcast the current status as an error.
     * @param filename Optional file name if failed playlist opening or saving.
     * @param playlistId Optional playlist ID.
     * */
    private void broadcastError(String filename, String playlistId){
        // Callers must call saveStatus first, since STATUS is taken from the current field.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);

    }


    /* CURRENT PLAYLIST */

    private static Playlist currentPlaylist = null;
    /**
     * Static, so the playlist outlives each service instance and is shared across the process.
     * LOAD and EXPAND replace it only on success.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist( Playlist playlist ){ currentPlaylist = playlist; }



    /* PLAYLIST FILE AND CURRENT BUILDING PLAYLIST BUILDER */

    /** Current or last opened playlist file, if any. */
    private volatile PlaylistFile playlistFile;

    /** While currently building a playlist, contains its builder, else null */
    private volatile PlaylistBuilder playlistBuilder;



    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio235865_PlaylistManager() { super("Audio235865_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // IntentService queues intents and handles them one at a time on its worker thread, so a
        // queued CANCEL would wait until the current job ended. Checking for it here, on the main
        // thread, lets it flag the running job at once. This is why the shared fields are
        // volatile.
        if (intent != null && START_CANCEL.equals(intent.getAction())){

            // Stays set for the rest of this instance's life, so any later EXPAND handled before
            // shutdown is reported as cancelled.
            cancelled = true;

            /* if loading file is in progress, abort it */
            if (playlistFile != null){
                // Setting the state directly is the whole abort signal. loadPlaylist and
                // onHandleIntent test isCancelled() after load() returns.
                playlistFile.state = PlaylistFile.FileState.CANCELLED;
            }

            /* if playlist is being built, interrupt its building */
            if (playlistBuilder != null){
                playlistBuilder.cancel();
            }

            /* shutdown service right now */
            stopSelf();

        }
        // Other actions fall through to IntentService, which queues them for onHandleIntent. A
        // CANCEL intent is queued too but does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                /* load an existing playlist (including files to play) from file */
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // 1000 * 3600 * 24 = 86,400,000 ms (one day). This fits in an int, so the int
                // multiplication does not overflow before widening to long.
                final long playlistMaxAgeDefaultMillisecs = 1000 * 3600 * 24;
                final long playlistMaxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, playlistMaxAgeDefaultMillisecs
                );

                // An empty or absent filename fails before any file access. The ERROR broadcast
                // carries FILENAME only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    /* no file to load: report a loading error */
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    // loadPlaylist replaces playlistFile, so the cancel path in onStartCommand
                    // targets this load.
                    Playlist playlist = loadPlaylist(filename, playlistMaxAgeMillisecs);

                    // Cancellation is checked after loading ends, and any loaded playlist is then
                    // discarded. The worker-side flag, the file state and the builder state each
                    // count as cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())){
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        /* broadcast result */

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_LOADED);
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT  );

                            /* if playlist has been correctly loaded, then we use it */
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING. If the file ended FAILED without throwing, it is
                            // still LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /* add items from Resources to playlist, and optionally save it */
                saveStatus(PlaylistStatus.EXPANDING);

                // Read the shared static once, so that setCurrentPlaylist from elsewhere cannot
                // swap the playlist partway through expansion.
                Playlist pl = currentPlaylist;
                Playlist newPlaylist = null;

                if (pl != null){

                    final String playlistIdentifier = pl.id;

                    // A missing extra leaves 0, and getStringArray throws
                    // Resources.NotFoundException for id 0. That makes all four ids mandatory.
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descrResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( EXTRA_FILENAME ); // TODO: se asegura de que siempree esté definido?
                    // A null filename passes this test. savePlaylist then rejects it before
                    // writing anything.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled){
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id );
                        return;
                    } else if (pl != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel a build that is in progress.
                            playlistBuilder = new PlaylistBuilder(pl.id, pl.title);

                            if (playlistBuilder != null) {
                                /* add every file to current playlist */
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descrResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                /* get playlist attributes */
                                playlistBuilder.description = pl.description;
                                playlistBuilder.created = pl.created;
                                playlistBuilder.author = pl.author;
                                playlistBuilder.modified = pl.modified;

                                // The builder is seeded with the current playlist's id, title and
                                // attributes, so the expanded playlist replaces it under the same
                                // id.
                                newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder wins over a built result. The status is
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistIdentifier );
                    } else if (newPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);

                        /* broadcast about new playlist object, and update it in app */
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            /* if playlist has been correctly expanded, then we use it */
                            currentPlaylist = newPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after EXPANDED has been broadcast and the current playlist
                        // replaced. The status then moves on to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist( newPlaylist, filename );
                        }

                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistIdentifier );
                    }



                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // expanding a null playlist :-/
                }

            } else if (ACTION_SAVE.equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( currentPlaylist, filename );

            } else if (START_CANCEL.equals(action)) {
                /* cancellation is handled in onStartCommand() */
            }
        }
    }



    /**
     * Returns null unless the file loaded uncancelled, not FAILED, and within the age limit. Each
     * outcome leaves a matching status: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist( String filename, long playlistMaxAgeMillisecs ){

        try {

            playlistFile = new PlaylistFile();

            Playlist playlist = null;

            if (playlistFile != null) {
                /* try to load playlist from file */
                long timeNow = System.currentTimeMillis();
                // timeNow is taken before load(), so the age is measured from the start of the
                // read, not after it.
                playlistFile.load( this, filename );

                // A FAILED state without an exception leaves the status unchanged and returns
                // null.
                if (!playlistFile.isCancelled()
                        && playlistFile.state != PlaylistFile.FileState.FAILED) {
                    long playlistFileAge = timeNow - playlistFile.timestamp;
                    // A non-positive max age disables the check. A negative age, meaning a
                    // timestamp later than timeNow, counts as stale. Example: a file timestamped 2
                    // hours ago gives an age of 7,200,000, which is under the 86,400,000 default,
                    // so it is used.
                    if (playlistMaxAgeMillisecs > 0
                            && (playlistFileAge < 0 || playlistFileAge > playlistMaxAgeMillisecs)) {
                        /* file loaded is too old: do not use it */
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        /* use loaded playlist */
                        playlist = new Playlist(playlistFile, this);
                        // The playlist is only constructed after the age check, so a stale file is
                        // never turned into a Playlist.
                        saveStatus(PlaylistStatus.FRESH);
                    }
                }

            }

            return playlist;

        } catch (FileNotFoundException e){
            /* playlist file does not exist */
            saveStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            /* error while reading playlist file */
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;

    }

    /**
     * Writes the playlist through PlaylistFile, then broadcasts SAVED with the filename.
     */
    private void savePlaylist( Playlist playlist, String filename ){
        do {
            // A null playlist, or a null or empty filename, skips all file access.
            if (playlist == null || filename == null || "".equals(filename)) {
                break;
            }

            saveStatus(PlaylistStatus.SAVING);

            try {
                /* create playlist file from current playlist */
                playlistFile = new PlaylistFile(playlist);

                if (playlistFile != null) {
                    playlistFile.state = PlaylistFile.FileState.SAVING;

                    DataOutputStream out = null;

                    try {

                        // openFileOutput with MODE_PRIVATE writes to the app's internal storage
                        // and replaces any existing file of that name.
                        out = new DataOutputStream(
                                new BufferedOutputStream( openFileOutput( filename, MODE_PRIVATE ) ));

                        playlistFile.write( out );
                        playlistFile.state = PlaylistFile.FileState.SAVED;

                    } catch (IOException e) {
                        // State is marked before rethrowing, so the outer catch and onDestroy see
                        // FAILED rather than SAVING.
                        playlistFile.state = PlaylistFile.FileState.FAILED;
                        throw e;

                    } finally {

                        // Flushing in finally pushes buffered bytes before close on both paths. A
                        // failure here propagates to the outer catch, after the stream is closed.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    saveStatus(PlaylistStatus.SAVED);


                    /* broadcast that a playlist file has been saved */
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);

                    return;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        } while (false);

        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Marks an unfinished load or save as cancelled, but leaves the file alone while the status is
     * SAVING. Only a builder still PENDING or ADDING is cancelled.
     */
    @Override
    public void onDestroy() {

        /* free playlist files and builder resources */
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.state == PlaylistFile.FileState.LOADING
                || playlistFile.state == PlaylistFile.FileState.SAVING))
            playlistFile.state = PlaylistFile.FileState.CANCELLED;

        if (playlistBuilder != null
                && (playlistBuilder.state == PlaylistBuilder.BuildState.PENDING
                || playlistBuilder.state == PlaylistBuilder.BuildState.ADDING))
            playlistBuilder.cancel();

        super.onDestroy();
    }


}
