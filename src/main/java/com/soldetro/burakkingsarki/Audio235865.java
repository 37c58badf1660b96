/*
 * Runs a screen that lists the tracks of one audio playlist and controls their playback through a
 * bound player service. A second bound service keeps a cache state for each track. At creation the
 * playlist is either built at once from resource string arrays or requested from a playlist
 * manager service, which reports back through broadcasts handled by PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers, and onStop unbinds and unregisters
 * them, so playerService and cacheService may be null or stale at many points. Player broadcasts
 * move the seek bar, time labels, play and pause buttons and a blinking paused time, but only
 * while the service plays this screen's playlist.
 */
package com.soldetro.burakkingsarki;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * PlaylistAdapter is created with this activity as its context, click listener and menu listener.
 * Track rows therefore call back into onTrackClick and onCreateTrackMenu, and the control buttons
 * call onClick.
 */
public class Audio235865 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by all instances and used only by isParentReachable to test the current theme against
     * "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Set from onToolbarSwatchReady when the swatch gives a color other than -1, then painted on
     * the music controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, and the player receiver compares it with the no_track string before blanking the
     * title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected and onStop leave it as it
     * is, and only onDestroy sets it back to null.
     */
    private AudioService playerService;
    private AudioServiceReceiver playerReceiver;
    /**
     * Set both from the result of bindService in onStart and from the connection callback, so
     * onStop unbinds even when the connection has not arrived yet.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each cache connection creates a new CacheSyncTask, and onStop cancels the current one and
     * drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated when dialog 2 is first created and filled again by onPrepareDialog each time that
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved and restored across recreation, and
     * reset to 0 whenever fresh info is about to be shown.
     */
    int scrollY;
    /**
     * The six track fields feed the sections of dialog 2. Empty or null fields hide their section
     * there, and all six are kept in instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched while dialog 3 is up. It must be set before showDialog(3),
     * and it is saved as a parcelable so a rotation can restart the fetch.
     */
    AudioItem pendingTrack;
    /**
     * Task currently fetching track info. It is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a path equal to this value as not new, which makes a live stream skip its
     * metadata fetch. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when a saved playlist file exists. It controls saving in onStop, reloading in onRestart
     * and whether the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh plays track 0 and then clears the
     * flag. onCreate always starts it as false.
     */
    private boolean refreshPending;
    /**
     * Set true when a configuration change retains the instance, and false again in each onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item. It is held only while needRefreshAction is true, and null
     * otherwise, so the refresh animation helpers must check it.
     */
    private MenuItem refreshItem;
    /**
     * Keeps a request to start the refresh animation that arrived before the options menu existed,
     * so onCreateOptionsMenu can honour it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it decides whether onPrepareDialog fills the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * when there is no match, and the share fallbacks use it to get the activity name.
     */
    int activityIndex = -1;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission step is pending, and
     * -1 when nothing is pending. pendingTrackIndex is always set and cleared together with it.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read fresh from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value for both colors until applyColors replaces them with theme or toolbar colors.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;
    /**
     * playerBound becomes true only in onServiceConnected. bindRequested marks a bind that has
     * been issued but may not have connected yet, so two binds are never issued at once.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * These flags control which context menu entries are added and acted on, and whether the share
     * toolbar action is shown.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed. Track info callbacks post dialog changes through
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * On connect, this screen's list and the service's list are brought together. If the service
     * holds a list with the same content, the screen adopts that object. If the service holds
     * nothing or an empty list, it is given this screen's list. In both cases playIndex is set to
     * 0 and autoplay is turned off, so a connection never starts playback by itself.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is cast to LocalBinder, so this works only with a service running in the
            // same process.
            Audio235865.this.playerService = (AudioService) ((LocalBinder) serviceBinder).serviceRef.get();
            Audio235865.this.playerBound = true;
            // setupSeekBar reads playerService, so it can run only after the field is assigned
            // above.
            Audio235865.this.setupSeekBar();
            // When the screen reattaches to a player that is already paused, the blink of the time
            // label starts again.
            if(Audio235865.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio235865.this.startBlinking();
            }

            if(Audio235865.this.playlist != null && Audio235865.this.playerService != null) {
                Playlist servicePlaylist = Audio235865.this.playerService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means later changes to mode or index through
                    // either reference are seen by both. The adapter is pointed at the same object
                    // so the rows show its state.
                    if(Audio235865.this.playlist.isSameContent(servicePlaylist)) {
                        Audio235865.this.playlist = servicePlaylist;
                        Audio235865.this.playerService.playIndex = 0;
                        Audio235865.this.playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio235865.this.trackList.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio235865.this.playerService.setPlaylist(Audio235865.this.playlist);
                    Audio235865.this.playerService.playIndex = 0;
                    Audio235865.this.playerService.setAutoPlay(false);
                }

                // A pending refresh starts the first track once, and only when a playlist existed
                // at connection time.
                if(Audio235865.this.refreshPending) {
                    Audio235865.this.playTrack(0);
                    Audio235865.this.refreshPending = false;
                }
            }

            // The icons are redrawn from the stored preferences, whichever playlist won above.
            Audio235865.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio235865.this.playerBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            Audio235865.this.cacheService = (AudioCacheService) ((LocalBinder) serviceBinder).serviceRef.get();
            Audio235865.this.cacheBound = true;
            AudioCacheService service = Audio235865.this.cacheService;
            String playlistKey = "Audio235865_cache.dat";
            // When the service already holds another cache key, that one is saved first and this
            // key is recorded in pendingFileName. When it already holds this key, pendingFileName
            // is emptied. With nothing held, this key is loaded directly.
            if(playlistKey.length() > 0) {
                if(service.loadedFileName != null && service.loadedFileName.length() != 0) {
                    if(!playlistKey.equals(service.loadedFileName)) {
                        service.pendingFileName = playlistKey;
                        service.startSave(service.loadedFileName);
                    } else {
                        service.pendingFileName = "";
                    }
                } else {
                    service.startLoad(playlistKey);
                }
            }

            // A new sync task runs after each cache connection, once the load or save above has
            // been started. It is handed this activity explicitly because it reads the activity's
            // fields from its background thread.
            Audio235865.this.syncTask = new CacheSyncTask();
            Audio235865.this.syncTask.activity = Audio235865.this;
            Audio235865.this.syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound here lets the next onStart bind the cache service again.
            Audio235865.this.cacheBound = false;
            Audio235865.this.cacheHelper = null;
        }
    };
    // Makes the current time blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks do nothing until the time view has been looked up.
            if(Audio235865.this.currentTimeView != null) {
                if(Audio235865.this.blinkVisible) {
                    Audio235865.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio235865.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Each tick applies the current flag and then flips it, so two ticks form one
                // hidden-then-shown cycle.
                Audio235865.this.blinkVisible = !Audio235865.this.blinkVisible;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself after a pause or stop. setupSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio235865.this.playerService != null && Audio235865.this.progressBar != null) {
                int position = Audio235865.this.playerService.getPlayPosition();
                // -1 means the service has no position. The bar receives -1, which SeekBar clamps
                // to its minimum, and the label shows 0:00.
                if(position != -1) {
                    Audio235865.this.progressBar.setProgress(position);
                    Audio235865.this.setCurrentTime(TimeFormat.format(position));
                } else {
                    Audio235865.this.progressBar.setProgress(position);
                    Audio235865.this.setCurrentTime("0:00");
                }

                if(Audio235865.this.playerService.isPlaying()) {
                    Audio235865.this.progressBar.postDelayed(Audio235865.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text for sharing a track and wraps it in the listening_to string. Example: title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A remote item then gets
     * a space and its path appended. With no title the path alone is used, and with no item the
     * inner text is empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String text;
        if(item != null) {
            text = item.title;
            if(text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a title alone is left bare.
                if(hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if(hasArtist) {
                        text = text + artist;
                        if(hasAlbum) {
                            text = text + ", " + album;
                        }

                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(hasAlbum) {
                        text = text + album;
                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if(item.isRemote()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.path;
                }
            } else {
                String path = item.path;
                if(path != null && path.length() > 0) {
                    text = item.path;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the code and index first, because the dialog handlers, onRequestPermissionsResult and
     * onActivityResult act on those stored values later. If write storage permission is already
     * granted, the sound is set at once and the pending pair is cleared. Otherwise the system
     * request is made, with a rationale dialog first when the system asks for one.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Anything other than granted means the write permission still has to be obtained.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports that the user has already
            // refused once.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button starts the system request. The negative button,
                        // and any other, drop the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio235865.this.pendingRequestCode = -1;
                                Audio235865.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio235865.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio235865.this.pendingRequestCode);
                                break;
                            default:
                                Audio235865.this.pendingRequestCode = -1;
                                Audio235865.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio235865.this.pendingRequestCode = -1;
                        Audio235865.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code doubles as the sound type, so onRequestPermissionsResult can
                // map 1, 2 and 3 back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Already granted, so the sound is set at once. Codes 1, 2 and 3 map to the
            // RingtoneManager types ringtone, notification and alarm.
            switch(requestCode) {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * through. onCreate passes 86400000 ms, which is 24 hours, and 0 while track info is being
     * restored. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.soldetro.burakkingsarki.Audio235865.PlaylistManager.action.LOAD", null, this, Audio235865_PlaylistManager.class);
        intent.putExtra("com.soldetro.burakkingsarki.PlaylistManager.extra.FILENAME", "Audio235865_playlist.json");
        intent.putExtra("com.soldetro.burakkingsarki.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Metadata that is null, or is the very instance
     * returned by StreamMetadata.empty() (compared by reference), yields only the item title and
     * no stream section.
     */
    private void setTrackInfoFromMetadata(AudioItem item, StreamMetadata metadata) {
        if(metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
                // A stream song title goes after a blank line. Example: item title "Radio One" and
                // song "Tune" give "Radio One", an empty line, then "Tune".
                this.trackTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                this.trackTitle = item.title;
            }

            // Five lines joined by the system line separator: online or offline (any non-zero
            // status counts as online), current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            this.trackShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(newline)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackTitle = item.title;
            this.trackShoutcast = "";
        }

        // Streams carry no artist, album or year here, so onPrepareDialog hides those three
        // sections.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * Called from info task callbacks. The task and pending track are cleared at once, while
     * closing the progress dialog and opening the info dialog are posted to the handler rather
     * than run inside the callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of only dismissing it, so
                    // the next showDialog(3) creates it fresh.
                    Audio235865.this.removeDialog(3);
                    Audio235865.this.setTrackInfoFromMetadata(item, metadata);
                    Audio235865.this.scrollY = 0;
                    Audio235865.this.showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields set just above,
                    // so the fields must be filled before this call.
                    Audio235865.this.showDialog(2);
                    Audio235865.this.isNewHtml(item.path);
                }
            });
        }
    }

    /**
     * In SHUFFLE mode the current drawable is kept and tinted with the text color to look active.
     * Any other mode restores the shuffle drawable with the dimmer icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which can be
     * separate objects. For SHUFFLE the service list reuses this screen's shuffled order when the
     * sizes allow, so both show the same order. The mode is then stored under PLAYLIST_MODE, where
     * getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList;
        if(this.playerService != null) {
            serviceList = this.playerService.getPlaylist();
        } else {
            serviceList = null;
        }

        if(serviceList != null) {
            serviceList.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleCopied = false;
                if(this.playlist != null) {
                    Playlist src = this.playlist;
                    // The order is copied when the service list has no tracks, or the same number
                    // of tracks as the shuffled order. Example: 12 shuffled entries against 12
                    // tracks are copied, while 12 against 10 fall back to a separate shuffle.
                    if(src != null && src.shuffledTracks != null && (serviceList.tracks == null || serviceList.tracks.size() == 0 || src.shuffledTracks.size() == serviceList.tracks.size())) {
                        // A new list is made, so a later reshuffle of one playlist does not
                        // reorder the other.
                        serviceList.shuffledTracks = new ArrayList<>(src.shuffledTracks);
                        shuffleCopied = true;
                    }
                }

                if(!shuffleCopied) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.soldetro.burakkingsarki.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast. The shuffle button passes a message.
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable in the icon color. ONE_TRACK switches to the repeat-one
     * drawable, and both ONE_TRACK and ALL_TRACKS end up tinted with the text color to look
     * active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is pushed to the service first and then to this screen's playlist, redrawn on the
     * icon, and stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.playerService != null) {
            this.playerService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.soldetro.burakkingsarki.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same click listener serves both OK and Cancel, and it tells them apart by its which
     * argument. Dismissing with back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClick, DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveClick);
        builder.setNegativeButton(android.R.string.cancel, positiveClick);
        builder.setOnCancelListener(cancel).create().show();
    }

    /**
     * Pause is shown only if the service is playing and playing this list. When another list is
     * playing, this screen shows its play button. Hidden buttons use GONE.
     */
    private void updatePlayPauseButtons(boolean serviceIsPlaying) {
        boolean playing = serviceIsPlaying && this.isPlayingThisPlaylist();
        // The buttons are looked up lazily and cached for the activity's lifetime. onStop clears
        // only the title and seek bar references.
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the cache service where the path's file would be and checks the file system. It returns
     * false when the cache service is unbound or the path is null or empty. CacheSyncTask calls it
     * from a background thread.
     */
    private boolean isCachedFilePresent(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getItemPath(path)).exists();
    }

    /**
     * Any non-null path counts as new unless it equals lastBadHtml. When lastBadHtml is null,
     * every non-null path is new.
     */
    private boolean isNewHtml(String path) {
        return path != null && !path.equals(this.lastBadHtml);
    }

    /**
     * Used when the system does not allow this app to write settings. OK opens the system screen
     * for that permission with request code 50. onActivityResult then checks again and continues
     * to the storage permission step with the stored code and index.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio235865.this.pendingRequestCode = -1;
                        Audio235865.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the system settings screen show the toggle for
                        // this app.
                        intent.setData(Uri.parse("package:com.soldetro.burakkingsarki"));
                        Audio235865.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio235865.this.pendingRequestCode = -1;
                        Audio235865.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio235865.this.pendingRequestCode = -1;
                Audio235865.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the player service, keeping the service's current track if both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.playerService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = this.playlist;
                boolean same;
                // The lists count as the same when they are one object, or when all ten listed
                // fields are equal through ObjectUtils.equal.
                if(current == servicePlaylist) {
                    same = true;
                } else if(current != null) {
                    same = ObjectUtils.equal(servicePlaylist.key, current.key) && ObjectUtils.equal(servicePlaylist.className, current.className)
                            && ObjectUtils.equal(servicePlaylist.origin, current.origin) && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) && ObjectUtils.equal(servicePlaylist.fileName, current.fileName)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) && ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                            && ObjectUtils.equal(servicePlaylist.tracks, current.tracks) && ObjectUtils.equal(servicePlaylist.shuffledTracks, current.shuffledTracks);
                } else {
                    same = false;
                }

                // Only when the lists differ is the current track looked up. A new list whose
                // content differs from the service's list returns here, before setPlaylist, so the
                // service keeps its list.
                if(!same) {
                    if(!servicePlaylist.isSameContent(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is kept if it still points at the item the
                    // service is playing. Otherwise the playing item is searched in the new list,
                    // first with equals and then by path ignoring case. Example: a playing path
                    // "Music/A.mp3" matches a new entry "music/a.mp3" in the second pass.
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex: {
                        if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItemAt(index), this.playerService.getCurrentItem())) {
                            AudioItem playingItem = this.playerService.getCurrentItem();
                            if(playingItem != null) {
                                findItem: {
                                    // Breaking out of findItem keeps index at the match. Falling
                                    // through sets -1, which starts the path search below.
                                    if(newPlaylist.tracks != null && playingItem != null) {
                                        int size = newPlaylist.tracks.size();
                                        for(index = 0; index < size; index++) {
                                            if(playingItem.equals(newPlaylist.tracks.get(index))) {
                                                break findItem;
                                            }
                                        }
                                    }

                                    index = -1;
                                }

                                if(index == -1) {
                                    String path = playingItem.path;
                                    if(newPlaylist.tracks != null && path != null) {
                                        int size = newPlaylist.tracks.size();
                                        for(index = 0; index < size; index++) {
                                            if(path.equalsIgnoreCase(newPlaylist.tracks.get(index).path)) {
                                                // break findIndex keeps the matching index and skips
                                                // the -1 assignment after the loop.
                                                break findIndex;
                                            }
                                        }
                                    }

                                    index = -1;
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }

                    // -1 or any out-of-range index leaves the new list's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so it shows whether the service
                // is playing, paused or stopped.
                newPlaylist.playbackState = this.playerService.getPlaybackState();
            }

            // This runs whenever the service has a list or when the content matched above, and
            // playIndex is reset to 0 as on every other handover.
            this.playerService.setPlaylist(newPlaylist);
            this.playerService.playIndex = 0;
        }
    }

    /**
     * One toast is reused, so a new message replaces the text of the one showing instead of
     * queueing another.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                // The toast is created with empty text, and each call sets the real text before
                // showing it.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * An argument of -1 means no color was given. The text color then comes from the toolbar
     * theme's primary color, or stays as it was when no toolbar theme resolves. The icon color
     * starts as the text color and is adjusted against the toolbar theme when there is one.
     * onCreate passes -1, and onToolbarSwatchReady passes the toolbar color.
     */
    private void applyColors(int textColor) {
        int themeRes;
        if(textColor == -1) {
            themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if(themeRes != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeRes));
            }
        } else {
            this.textColor = textColor;
        }

        this.iconColor = this.textColor;
        themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if(themeRes != 0) {
            this.iconColor = ThemeUtils.adjustColor(ThemeUtils.wrapTheme(this, themeRes), this.textColor);
        }

        // The play, pause, previous and next buttons, the title and both time labels take the text
        // color. The shuffle and repeat icons take the icon color here and are tinted again by
        // mode in updateShuffleIcon and updateRepeatIcon.
        ImageView playButton = this.findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView currentTime = this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }

        ImageView prevButton = this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.textColor);
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, track not a live
     * stream, and a phone radio when the type is TYPE_RINGTONE. The first check that fails shows a
     * long toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItemAt(trackIndex);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(item.sourceType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.soldetro.burakkingsarki.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.soldetro.burakkingsarki.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.soldetro.burakkingsarki.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached. Calls made before the controls exist have no
     * effect.
     */
    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the index on this screen's playlist and reads the item from the adapter's playlist. If
     * the item exists and the service is connected, the playlist goes to the service and a play
     * intent carrying the index starts it. Nothing is sent when there is no item at that index or
     * no service. trackList must already exist, which onCreate ensures.
     */
    private void playTrack(int track) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItemAt(track) : null) : null;
        if(item != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.playIndex = 0;
            this.playerService.setAutoPlay(false);
            Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            intent.putExtra("com.soldetro.burakkingsarki.extra.TRACK_INDEX", track);
            this.startService(intent);
            // Clearing titleView makes setupSeekBar fill the title again with the service's
            // now-playing text, since it does so only while titleView is null.
            this.titleView = null;
            if(!this.playerBound) {
                this.bindRequested = true;
                // Binding with the same play intent. bindRequested stops onStart from binding a
                // second time before onServiceConnected arrives.
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                // When already bound, onServiceConnected will not run again, so the seek bar is
                // set up directly.
                this.setupSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getTypeName(int ringtoneType) {
        String name;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * The text is stored even when the view is missing, so it survives in instance state and is
     * shown again in onCreate.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to build the playlist from the four resource arrays and
     * save it to the JSON file. The builder's key, origin, modes and class name are handed over
     * through setCurrentPlaylist before the intent is sent. The refresh animation runs until the
     * receiver gets PLAYLIST_EXPANDED or an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.soldetro.burakkingsarki.Audio235865.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio235865_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio235865/playlist_718923_686881_235865";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio235865_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.soldetro.burakkingsarki.PlaylistManager.extra.FILES_RES_ID", R.array.Audio235865_track_files);
        intent.putExtra("com.soldetro.burakkingsarki.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio235865_track_titles);
        intent.putExtra("com.soldetro.burakkingsarki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio235865_track_descriptions);
        intent.putExtra("com.soldetro.burakkingsarki.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio235865_track_types);
        intent.putExtra("com.soldetro.burakkingsarki.PlaylistManager.extra.FILENAME", "Audio235865_playlist.json");
        intent.putExtra("com.soldetro.burakkingsarki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only gives it the new playlist. The list
     * then scrolls to the row stored by saveListState.
     */
    private void refreshTrackList() {
        if(this.trackList != null) {
            if(this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh plays track 0 when the service is stopped, or when it is paused on
            // a list with different content. Example: a service paused on the same content stays
            // paused.
            if(this.refreshPending && this.playlist != null && this.playerService != null) {
                boolean sameTracks = this.playlist.isSameContent(this.playerService.getPlaylist());
                if(this.playerService.isStopped() || this.playerService.isPaused() && !sameTracks) {
                    this.playTrack(0);
                }

                this.refreshPending = false;
            }
        }
    }

    /**
     * Reads the name stored by setRepeatMode, with OFF when nothing is stored. Enum valueOf throws
     * IllegalArgumentException for a stored name that is not a constant, so REPEAT_MODE must hold
     * RepeatMode names only. The playlist and service fallbacks apply only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.soldetro.burakkingsarki.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.playerService != null) {
                mode = this.playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, using the PLAYLIST_MODE key in the same preferences file,
     * with SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.soldetro.burakkingsarki.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.playerService != null) {
                mode = this.playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, the playlist's playback state name and its current index
     * to this activity's private preferences. It runs in onPause and before a refresh, and
     * refreshTrackList reads listIndex back.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Most player broadcasts and the previous, next and seek actions pass through this check, so
     * they affect only the service when it plays this screen's content.
     */
    private boolean isPlayingThisPlaylist() {
        return this.playerService != null && this.playlist != null && this.playlist.isSameContent(this.playerService.getPlaylist());
    }

    /**
     * Before API 23 this permission is granted at install, so the check counts as passed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stopping also forces the time back to VISIBLE, so it never stays hidden after a blink.
     * Nothing happens while the time view has not been found.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            BlinkTimer timer = this.blinker;
            // Removes any queued tick and marks the timer stopped so that startBlinking may post
            // again.
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared even when there is no menu item, so a later menu creation
     * will not start the animation.
     */
    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Puts the bar and the current time back to zero. The player receiver calls this on Stopped.
     */
    private void resetProgress() {
        if(this.progressBar == null) {
            this.progressBar = this.findViewById(R.id.seekbar);
        }

        if(this.progressBar != null) {
            this.progressBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * The bar is looked up again on each call because onStop clears the reference. It is enabled
     * only while the service plays this list. Once the service is prepared, the maximum is set to
     * the duration, position and labels are filled, the title is set if not yet shown, and the
     * once-per-second updater starts while playing.
     */
    private void setupSeekBar() {
        this.progressBar = this.findViewById(R.id.seekbar);
        if(this.progressBar != null) {
            if(this.playerService != null && this.isPlayingThisPlaylist()) {
                this.progressBar.setEnabled(true);
                if(this.playerService.isPrepared()) {
                    this.progressBar.setMax(this.playerService.getDuration());
                    if(this.titleView == null) {
                        this.setTrackTitle(this.playerService.getNowPlayingText());
                    }

                    int position = this.playerService.getPlayPosition();
                    // -1 from the service means no position, so the bar and label are set to zero.
                    if(position != -1) {
                        this.progressBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        this.progressBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.playerService.getDuration();
                    // A duration of -1 likewise shows 0:00 as the total time.
                    if(duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if(this.playerService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // Before the service is prepared there is no duration, so only the position is
                    // reset.
                    this.progressBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser leaves out the setProgress calls made by the updater and by
                        // broadcasts, so they do not seek the player back to its own position.
                        if(fromUser && Audio235865.this.playerService != null) {
                            // While another list plays, dragging only moves the label.
                            if(Audio235865.this.isPlayingThisPlaylist()) {
                                Audio235865.this.playerService.seekTo(progress);
                            }

                            Audio235865.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.playerService.isPlaying());
            } else {
                this.progressBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent, so
     * the manager finds it when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.soldetro.burakkingsarki.Audio235865.PlaylistManager.action.SAVE", null, this, Audio235865_PlaylistManager.class);
        intent.putExtra("com.soldetro.burakkingsarki.PlaylistManager.extra.FILENAME", "Audio235865_playlist.json");
        Audio235865_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The first tick is posted after the timer's delay. The running flag keeps repeated calls from
     * queueing extra ticks.
     */
    private void startBlinking() {
        if(this.blinker != null) {
            BlinkTimer timer = this.blinker;
            if(!timer.running) {
                timer.handler.postDelayed(timer.task, timer.delayMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Both icons are drawn from the stored preferences rather than from either playlist object.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as -1, are ignored.
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id selects the action and the item id carries the track index, which
     * onContextItemSelected reads back. The info entry appears only when the item exists, and the
     * ringtone entry only on a device with telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItemAt(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio235865_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The up navigation target is reachable only when the current theme matches "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write settings screen. The result code is not used
     * because the permission is checked directly again. If it is now granted and a request is
     * pending, the flow continues to the storage permission step. Otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.playerService != null) {
                    // The service receives this screen's list and is started at the list's current
                    // index, or 0 when there is no playlist, with player type 0.
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.playIndex = 0;
                    Intent playIntent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                    playIntent.putExtra("com.soldetro.burakkingsarki.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.soldetro.burakkingsarki.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                // Pause and stop go to the service whichever list it is playing.
                if(this.playerService != null) {
                    this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
            } else if(id == R.id.prev) {
                // When another list is playing, only this screen's selection moves and the rows
                // are redrawn. Nothing reaches the service.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.playerService.getPrevAction(), null, this, this.playerService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                // Same rule as previous. Without playback of this list, the list advances with
                // cause MANUAL and no sound.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.PlaylistAdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The state toggles between SEQUENTIAL and SHUFFLE, based on the stored mode
                // rather than on the icon.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index. An item id of -1 goes to the base class, as does any group
     * not listed here. Listed groups return true even when their action was skipped, for example
     * because a flag is off or the playlist is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean result;
        if(trackIndex != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        // Setting a system sound needs the write settings permission first.
                        // Without it the settings flow runs and later resumes through
                        // onActivityResult.
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsThenSet(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsThenSet(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsThenSet(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if(this.shareMenuEnabled) {
                        Intent shareIntent;
                        if(this.playlist != null) {
                            AudioItem shared = this.playlist.getItemAt(trackIndex);
                            if(shared != null) {
                                String message = this.formatNowPlaying(shared);
                                // When the formatted message is empty, the activity name is shared
                                // in the listening_to text instead.
                                String text = message.length() == 0
                                        ? this.getString(R.string.listening_to, ActivityNames.getActivityName(this, this.activityIndex)) : message;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItemAt(trackIndex);
                        if(track != null) {
                            track.sourceType.isLiveStream();
                            // pendingTrack must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose and start the info task.
                            this.pendingTrack = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItemAt(trackIndex);
                        // Downloads are requested only for tracks that report themselves
                        // downloadable and are not live streams.
                        if(track != null && track.isDownloadable() && !track.sourceType.isLiveStream()) {
                            if(this.cacheService != null) {
                                // The last argument is true here and false in group 12, matching
                                // the AUTOPLAY extra sent when the cache service is not bound.
                                this.cacheService.download(track.path, false, true);
                            } else {
                                // Without a bound cache service the download is requested through
                                // an intent, and the cache service is started if needed.
                                Intent intent = new Intent("com.soldetro.burakkingsarki.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.soldetro.burakkingsarki.extra.FROM_URI", track.path);
                                intent.putExtra("com.soldetro.burakkingsarki.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItemAt(trackIndex);
                        if(track != null && track.isDownloadable() && !track.sourceType.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(track.path, false, false);
                                // This break leaves the switch, so the intent below is sent only
                                // when the cache service is unbound.
                                break;
                            }

                            Intent intent = new Intent("com.soldetro.burakkingsarki.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.soldetro.burakkingsarki.extra.FROM_URI", track.path);
                            intent.putExtra("com.soldetro.burakkingsarki.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItemAt(trackIndex);
                        if(track != null) {
                            AudioCacheService service = this.cacheService;
                            String path = track.path;
                            if(service.cache != null && path != null && path.length() > 0) {
                                CacheItem.CacheState state = service.cache.getItemStatus(path);
                                // The cancel intent goes to FileDownloader only while the track is
                                // downloading. A queued track is left as it is.
                                if(state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent("com.soldetro.burakkingsarki.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.soldetro.burakkingsarki.extra.FROM_URI", path);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    this.playTrack(trackIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(trackIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause is sent only when the service holds this content and the index is
                    // enabled. The intent carries no index, so it pauses whatever the service is
                    // playing.
                    if(this.playerService != null && this.playlist != null && this.playlist.isSameContent(this.playerService.getPlaylist()) && this.playlist.isEnabledIndex(trackIndex)) {
                        this.playerService.playIndex = 0;
                        this.playerService.setAutoPlay(false);
                        this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                    }
                    break;
                case 17:
                    if(this.playerService != null && this.playlist != null && this.playlist.isSameContent(this.playerService.getPlaylist()) && this.playlist.isEnabledIndex(trackIndex)) {
                        this.playerService.playIndex = 0;
                        this.playerService.setAutoPlay(false);
                        this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                    }
                    break;
                case 18:
                    if(this.playerService != null && this.playlist != null) {
                        boolean changed;
                        // When this list is playing, the player also seeks to 0. Either way the
                        // cache service stores 0 for the track's path when it is bound, and the
                        // rows are redrawn only if something changed.
                        if(this.playlist.isSameContent(this.playerService.getPlaylist()) && this.playlist.isEnabledIndex(trackIndex)) {
                            this.playerService.playIndex = 0;
                            this.playerService.setAutoPlay(false);
                            this.playerService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setItemInt(this.playlist.getItemPath(trackIndex), 0);
                            }

                            changed = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setItemInt(this.playlist.getItemPath(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItemAt(trackIndex);
                        if(track != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteCachedFile(track.path);
                                // With a bound cache service the file is deleted directly.
                                // Otherwise a DELETE intent is sent.
                                break;
                            }

                            Intent intent = new Intent("com.soldetro.burakkingsarki.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.soldetro.burakkingsarki.extra.FROM_URI", track.path);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio235865_activity_title);
        // The controls layout is inflated into the ViewStub before any control is looked up, so
        // the findViewById calls below can find them.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout root keeps the id from its own layout instead of taking one from
            // the stub.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.trackList = this.findViewById(R.id.recycler);
        // Rows change only in content, not in the list's own size, which lets RecyclerView skip
        // relayout of its parent on item changes.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        // Finds this class in activity_000_classes. Entries are stored without the package, so
        // each is prefixed before comparing. With package "com.soldetro.burakkingsarki", the
        // entry "Audio235865" matches this class. When nothing matches, the index stays -1.
        if(this.activityIndex == -1) {
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            int length = classNames.length;
            int index = 0;
            while(true) {
                if(index < length) {
                    if(!className.equals(prefix + classNames[index])) {
                        index++;
                        continue;
                    }
                } else {
                    index = -1;
                }

                this.activityIndex = index;
                break;
            }
        }

        // True when a track info fetch was pending or the info dialog was showing at save time. It
        // decides the age limit passed to loadPlaylist below.
        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingTrack != null || this.showingTrackInfo;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before any service has connected.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        this.refreshPending = false;
        // When the manager is already loading or expanding, no new request is sent. On a fresh
        // start the flags are recomputed from the saved file, and the refresh animation resumes if
        // an expansion is running.
        if(Audio235865_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasSavedPlaylist(this);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio235865_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.hasSavedPlaylist(this);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // A normal start allows a saved file up to 86400000 ms (24 hours) old. Restoring
                // track info passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Without a saved playlist, the list is built at once from four parallel resource
                // arrays (files, titles, descriptions and types), so tracks appear without waiting
                // for a service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio235865/playlist_718923_686881_235865";
                builder.sourceType = Playlist.PlaylistBuilder.SourceType.RESOURCE_ARRAYS;
                Resources resources = this.getResources();
                builder.setSources(resources.getStringArray(R.array.Audio235865_track_files), resources.getStringArray(R.array.Audio235865_track_titles), resources.getStringArray(R.array.Audio235865_track_descriptions), resources.getStringArray(R.array.Audio235865_track_types));
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshTrackList();
            }
        }

        // The hardware volume keys change music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyColors take its colors from the toolbar theme.
        this.applyColors(-1);
    }

    /**
     * Dialogs are created once by showDialog and reused. onPrepareDialog fills them each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // Inflated without a parent because the AlertDialog hosts the view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio235865.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio235865.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and discards the dialog.
                // When no task is running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(Audio235865.this.trackInfoTask != null) {
                            Audio235865.this.trackInfoTask.cancel(true);
                            Audio235865.this.trackInfoTask = null;
                            Audio235865.this.pendingTrack = null;
                            Audio235865.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is always shown in the toolbar with the share
        // icon. Otherwise it is removed.
        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only when a saved playlist makes it useful. A deferred
        // animation request is started here, once the item exists.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled so its callback does not touch a destroyed activity.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrack = null;
        // Dropping the service reference lets any late callback find no service.
        this.playerService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.share:
                String extraText = "";
                // Sharing prefers the service's now-playing text when the service is prepared and
                // the text is not the no_track string, and adds the path for a remote item.
                // Otherwise the playlist's current item is used, and with neither the activity
                // name is shared.
                if(this.playerService != null && this.playerService.isPrepared()) {
                    String nowPlaying = this.playerService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        extraText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.playerService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(extraText.length() > 0) {
                            extraText = extraText + " ";
                        }

                        extraText = extraText + currentItem.path;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    extraText = this.formatNowPlaying(this.playlist.getCurrentItem());
                }

                String shareText = extraText.length() == 0
                        ? this.getString(R.string.listening_to, ActivityNames.getActivityName(this, this.activityIndex)) : extraText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if(this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle menu entries return false, so the base class also receives the item.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists. Without one, the
                // mode is not changed and the base class receives the item.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause keeps the scroll row, playback state and current index for the next
        // refreshTrackList.
        this.saveListState();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the track fields. For dialog 3, a fetch suited to the pending track
     * is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    if(this.trackTitle != null && this.trackTitle.length() > 0) {
                        titleText.setText(this.trackTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = this.trackInfoView.findViewById(R.id.artist_text);
                // Each section is shown only when its text is non-empty. Heading, divider and text
                // are all set to GONE otherwise, so an empty field leaves no gap.
                if(this.trackArtist != null && this.trackArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackYear != null && this.trackYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackDescription != null && this.trackDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted until after layout, because before layout
                        // the view has no content height to scroll into.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio235865.this.scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams use StreamInfoTask unless their path equals lastBadHtml, in which case
            // empty metadata shows the title alone. Asset tracks use AssetTrackInfoTask on a file
            // descriptor, and all other tracks use RemoteTrackInfoTask on the path.
            final AudioItem track = this.pendingTrack;
            if(track != null) {
                if(track.sourceType.isLiveStream()) {
                    if(this.isNewHtml(track.path)) {
                        this.pendingTrack = track;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                            @Override
                            public final void onMetadata(StreamMetadata metadata) {
                                Audio235865.this.showTrackInfo(track, metadata);
                            }

                            @Override
                            public final void onError(String message) {
                                Audio235865.this.showTrackInfo(track, null);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        this.trackInfoTask = task;
                        task.execute(track.path);
                    } else {
                        this.showTrackInfo(track, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrack = track;
                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // On success the task and pending track are cleared, the progress
                            // dialog is discarded and the info dialog is shown. The title falls
                            // back to the track's own title when the info has none, and without
                            // info album, artist and year are empty.
                            Audio235865.this.trackInfoTask = null;
                            Audio235865.this.pendingTrack = null;
                            Audio235865.this.removeDialog(3);
                            Audio235865.this.trackTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : track.title;
                            Audio235865.this.trackAlbum = info != null ? info.album : "";
                            Audio235865.this.trackArtist = info != null ? info.artist : "";
                            Audio235865.this.trackYear = info != null ? info.year : "";
                            Audio235865.this.trackShoutcast = "";
                            Audio235865.this.trackDescription = track.description;
                            Audio235865.this.scrollY = 0;
                            Audio235865.this.showingTrackInfo = true;
                            Audio235865.this.showDialog(2);
                        }

                        @Override
                        public final void onError(String message) {
                            // On error the progress dialog is discarded and no info dialog is
                            // shown.
                            Audio235865.this.trackInfoTask = null;
                            Audio235865.this.pendingTrack = null;
                            Audio235865.this.removeDialog(3);
                        }
                    };
                    if(track.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(infoListener);
                        this.trackInfoTask = task;
                        try {
                            String inputPath = track.path;
                            String folder = this.playlist.folder;
                            // The asset path is the playlist folder joined to the track path.
                            // Example: folder "audio" and path "a.mp3" give "audio/a.mp3". A null
                            // or empty folder uses the path alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + inputPath : inputPath;
                            task.execute(this.getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            // The dialog being prepared is removed by a post, so removal waits
                            // until onPrepareDialog has returned.
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio235865.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(infoListener);
                        this.trackInfoTask = task;
                        task.execute(track.path);
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio235865.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each submenu checks the entry that matches the stored mode. An unknown repeat mode
        // checks OFF.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatId;
                switch(repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(repeatId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The stored track index is used, since the result carries only the code. A denial or an
        // empty result array, as from an interrupted request, sets nothing.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes passed to the base
        // class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a screen with a saved playlist reloads on restart. Status EXPANDED expands again,
        // SAVED reloads with the 24-hour limit, and any other status does nothing.
        if(this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio235865_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained for a configuration change. onPause resets the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // TrackInfoScrollY is not written and onCreate reads 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.scrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before binding and is reset in onStop only after an unbind, so a
        // start during a pending bind does not bind again.
        if(!this.playerBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.soldetro.burakkingsarki.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.soldetro.burakkingsarki.extra.PLAYER_TYPE", 0);
            // The service is created if needed. The activity only binds here; playback starts
            // only from explicit play intents.
            this.bindService(startIntent, this.playerConnection, BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            // A true result means the binding is under way, which lets onStop unbind even before
            // the connection arrives.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // The three receivers are registered once per start and unregistered in onStop. The null
        // checks prevent a second registration.
        if(this.playerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldetro.burakkingsarki.broadcast.STATE_CHANGED");
            filter.addAction("com.soldetro.burakkingsarki.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soldetro.burakkingsarki.broadcast.POSITION_CHANGED");
            filter.addAction("com.soldetro.burakkingsarki.broadcast.TRACK_CHANGED");
            filter.addAction("com.soldetro.burakkingsarki.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playerReceiver = new AudioServiceReceiver();
            if(this.playerReceiver != null) {
                this.registerReceiver(this.playerReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldetro.burakkingsarki.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soldetro.burakkingsarki.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The seek bar is set up with whatever service reference exists now. onServiceConnected
        // sets it up again when the binding completes.
        this.setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when a saved file is in use and the manager is not already
        // saving or expanding.
        if(this.playlistExpandable && !Audio235865_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // The player is unbound only after a completed connection. The playerService reference
        // itself is kept until onDestroy.
        if(this.playerBound) {
            this.unbindService(this.playerConnection);
            this.playerBound = false;
            this.bindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.playerReceiver != null) {
            this.unregisterReceiver(this.playerReceiver);
            this.playerReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The title and seek bar references are cleared so the next start looks them up again.
        this.titleView = null;
        this.progressBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor) {
        // A background of -1 leaves the controls bar color unchanged, while the toolbar color is
        // always passed to applyColors.
        if(backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout controlBar = this.findViewById(R.id.music_controls);
            if(controlBar != null) {
                controlBar.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.soldetro.burakkingsarki.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.soldetro.burakkingsarki.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the manager's results. A loaded or expanded playlist replaces this screen's list,
     * takes the stored modes, is synced with the service and redrawn. A missing saved playlist
     * starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if("com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before this.playlist is replaced. It stays true only
                // when the service exists and either has no list or has one with the same content
                // as the old screen list.
                if(Audio235865.this.playerService == null
                        || Audio235865.this.playerService.getPlaylist() != null && !Audio235865.this.playerService.getPlaylist().isSameContent(Audio235865.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio235865.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio235865.this.getShuffleMode();
                // The stored modes override whatever modes the loaded file held.
                Playlist newPlaylist = Audio235865_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio235865.this.playlist = newPlaylist;
                    Audio235865.this.playlist.repeatMode = repeatMode;
                    Audio235865.this.playlist.shuffleMode = shuffleMode;
                    Audio235865.this.syncServicePlaylist(Audio235865.this.playlist);
                    Audio235865.this.refreshTrackList();
                    Audio235865.this.updateModeIcons();
                    // A loaded playlist is saved back at once, while an expanded one is not saved
                    // here.
                    Audio235865.this.savePlaylist();
                    if(updateService) {
                        // updateService is false whenever playerService is null, so this call
                        // always has a service.
                        Audio235865.this.playerService.setPlaylist(Audio235865.this.playlist);
                        Audio235865.this.playerService.playIndex = 0;
                    }

                    Audio235865.this.setupSeekBar();
                    if(Audio235865.this.playerService != null && Audio235865.this.isPlayingThisPlaylist()
                            && Audio235865.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio235865.this.startBlinking();
                    }
                }
            } else if("com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays.
                Audio235865.this.expandPlaylist();
            } else if("com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Audio235865.this.playerService == null
                        || Audio235865.this.playerService.getPlaylist() != null && !Audio235865.this.playerService.getPlaylist().isSameContent(Audio235865.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio235865.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio235865.this.getShuffleMode();
                Playlist newPlaylist = Audio235865_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio235865.this.playlist = newPlaylist;
                    Audio235865.this.playlist.repeatMode = repeatMode;
                    Audio235865.this.playlist.shuffleMode = shuffleMode;
                    Audio235865.this.syncServicePlaylist(Audio235865.this.playlist);
                    Audio235865.this.refreshTrackList();
                    Audio235865.this.updateModeIcons();
                    if(updateService) {
                        Audio235865.this.playerService.setPlaylist(Audio235865.this.playlist);
                        Audio235865.this.playerService.playIndex = 0;
                    }
                }

                // The animation stops even when the manager returned no playlist.
                Audio235865.this.stopRefreshAnimation();
            } else if(!"com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.soldetro.burakkingsarki.Audio235865.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.soldetro.burakkingsarki.PlaylistManager.extra.STATUS");
                if(statusExtra != null) {
                    // The STATUS extra must hold a PlaylistStatus constant name, or valueOf
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio235865.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every player broadcast is ignored while the service plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio235865.this.isPlayingThisPlaylist()) {
                if("com.soldetro.burakkingsarki.broadcast.STATE_CHANGED".equals(action)) {
                    String stateExtra = intent.getStringExtra("com.soldetro.burakkingsarki.extra.STATE");
                    intent.getIntExtra("com.soldetro.burakkingsarki.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant. A null or unknown name
                    // throws from valueOf.
                    switch(AudioService.PlaybackState.valueOf(stateExtra)) {
                        // Preparing already shows the pause button and zeroes the position, before
                        // the player can report any time.
                        case Preparing:
                            if(Audio235865.this.playerService != null) {
                                Audio235865.this.setTrackTitle(Audio235865.this.playerService.getNowPlayingText());
                            }

                            Audio235865.this.updatePlayPauseButtons(true);
                            Audio235865.this.stopBlinking();
                            if(Audio235865.this.progressBar != null) {
                                Audio235865.this.progressBar.setProgress(0);
                            }

                            Audio235865.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio235865.this.resetProgress();
                            Audio235865.this.updatePlayPauseButtons(false);
                            Audio235865.this.stopBlinking();
                            // Stopping clears the title unless it already shows the no_track
                            // string.
                            if(Audio235865.this.statusText != null
                                    && !Audio235865.this.statusText.equals(Audio235865.this.getString(R.string.no_track))) {
                                Audio235865.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing sets up the seek bar again, since the duration is known only
                            // once the player is prepared.
                            Audio235865.this.setupSeekBar();
                            Audio235865.this.updatePlayPauseButtons(true);
                            Audio235865.this.stopBlinking();
                            break;
                        case Paused:
                            Audio235865.this.updatePlayPauseButtons(false);
                            Audio235865.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state change so each row can show its
                    // current state.
                    RecyclerView.Adapter adapter = Audio235865.this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.soldetro.burakkingsarki.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio235865.this.progressBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.soldetro.burakkingsarki.extra.SEEK_POSITION", 0);
                        Audio235865.this.progressBar.setProgress(position);
                        Audio235865.this.setCurrentTime(TimeFormat.format(position));
                    }
                } else if("com.soldetro.burakkingsarki.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.soldetro.burakkingsarki.extra.NOW_PLAYING_TEXT");
                    if(nowPlaying != null && nowPlaying.length() != 0) {
                        // While the service is stopped, new text is blanked unless the title
                        // already shows no_track. Empty or missing text becomes no_track.
                        if(Audio235865.this.playerService != null && Audio235865.this.playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio235865.this.statusText != null
                                && !Audio235865.this.statusText.equals(Audio235865.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio235865.this.getString(R.string.no_track);
                    }

                    Audio235865.this.setTrackTitle(nowPlaying);
                } else if(!"com.soldetro.burakkingsarki.broadcast.TRACK_CHANGED".equals(action)
                        && "com.soldetro.burakkingsarki.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title, and TRACK_CHANGED is ignored.
                    String errorMessage = intent.getStringExtra("com.soldetro.burakkingsarki.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio235865.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on storage and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio235865 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Mounted read-only storage also counts as available.
                boolean storageAvailable = "mounted".equals(state) || "mounted_ro".equals(state);
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                if(this.activity.playerService != null) {
                    boolean playingThis = this.activity.playlist.isSameContent(this.activity.playerService.getPlaylist());
                    AudioItem playingItem;
                    // When another list is playing, the empty item stands in for the playing item,
                    // so sameTrack cannot match by accident.
                    if(playingThis) {
                        playingItem = this.activity.playerService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each track. Changes made before a
                    // cancel stay in place.
                    for(int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItemAt(index);
                        if(item != null) {
                            String cachePath = item.path;
                            boolean sameTrack;
                            if(playingItem != null && item.path != null && playingItem.path != null) {
                                // Paths are compared after AudioItem.normalizePath and ignoring
                                // case.
                                sameTrack = AudioItem.normalizePath(item.path).equalsIgnoreCase(AudioItem.normalizePath(playingItem.path));
                            } else {
                                sameTrack = false;
                            }

                            if(this.activity.cacheService.hasItem(cachePath)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(cachePath);
                                // The pinned flag is cleared when storage is unavailable or the
                                // cached file is missing.
                                if(cacheItem.pinned && !(storageAvailable && this.activity.isCachedFilePresent(cachePath))) {
                                    this.activity.cacheService.setItemFlag(cachePath, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On wifi, queued tracks start downloading. This does not count as
                                // a change because the download reports its own progress.
                                if(wifiConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.sourceType.isLiveStream()) {
                                        this.activity.cacheService.download(item.path, false, false);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !sameTrack)) {
                                    this.activity.cacheService.setItemStatus(cachePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The track being played gets STREAMING, PLAYING or PAUSED from the
                            // player. When the player is in none of those states, the track keeps
                            // its current state.
                            if(playingThis && sameTrack) {
                                if(this.activity.playerService.isPlaying()) {
                                    if(this.activity.playerService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(cachePath, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(cachePath, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(this.activity.playerService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(cachePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the pinned flags are checked.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItemAt(index);
                        if(item != null) {
                            String cachePath = item.path;
                            if(this.activity.cacheService.hasItem(cachePath) && this.activity.cacheService.getItem(cachePath).pinned
                                    && !(storageAvailable && this.activity.isCachedFilePresent(cachePath))) {
                                this.activity.cacheService.setItemFlag(cachePath, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed into the Boolean that onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean)o;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if(!this.isCancelled() && result && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
