/*
 * Stands in for the Android system when tests run the app under Robolectric. The constructor
 * queues AsyncTask work instead of running it, gives every media source a fixed length, and binds
 * AudioService and AudioCacheService to their binders. service keeps one instance per service
 * class, so tests, bindings and settle all reach the same objects. settle keeps delivering started
 * intents, running queued work and idling loopers until a whole round finds nothing to do.
 */
package com.soldetro.burakkingsarki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Does the host's part for the app under Robolectric: binds the services the screen binds, hands
 * each started intent to its service, and runs background work and loopers until all is done.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(this.app);
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Holds the work AsyncTasks hand over; settle runs it on the test thread, in the order it
     * arrived.
     */
    private final Queue<Runnable> backgroundWork = new ArrayDeque<>();
    /** Robolectric lists each bind as a start too: these intents were binds, not starts. */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Intent cacheBind = new Intent(this.app, AudioCacheService.class);
    /**
     * Counts up across deliveries, so each onStartCommand gets a new start id starting at 1.
     */
    private int startId;

    Host() {
        // Every source reports a duration of 3000 ms with no preparation delay; the playback tests
        // depend on these 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // AsyncTask work is queued rather than run at once, so it happens only when settle drains
        // backgroundWork.
        ShadowPausedAsyncTask.overrideExecutor(this.backgroundWork::add);
        // The current playlist is static state, so it is cleared here so that nothing carries over
        // from an earlier test.
        Audio235865_PlaylistManager.setCurrentPlaylist(null);
        AudioService player = this.service(AudioService.class);
        // Binding with either the START or the PLAY action reaches the same AudioService binder.
        for(String action : new String[]{AudioService.ACTION_START, AudioService.ACTION_PLAY}) {
            this.shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, this.app, AudioService.class),
                    new ComponentName(this.app, AudioService.class), player.onBind(null));
        }

        // The cache binding is matched by cacheBind's filter, and settle skips intents equal to it
        // for the same reason.
        this.shadowApp.setComponentNameAndServiceForBindServiceForIntent(this.cacheBind,
                new ComponentName(this.app, AudioCacheService.class), this.service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // Builds the service with Robolectric on first request and returns the cached instance
        // afterwards.
        return (S) this.services.computeIfAbsent(type, t -> Robolectric.setupService((Class<S>) t));
    }

    /** The item of a group in the context menu that a long press on a row of the screen opens. */
    static MenuItem rowMenuItem(Audio235865 screen, int row, int group) {
        // Asks the row's view to fill a fresh context menu and returns the first item in the
        // group, or null if there is none.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for(int i = 0; i < menu.size(); i++) {
            if(menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }

        return null;
    }

    /** Runs started services, background tasks and every looper until nothing is left. */
    void settle() {
        // Gives up after 100 busy rounds and fails, so work that keeps scheduling more work cannot
        // hang the test.
        for(int round = 0; round < 100; round++) {
            boolean busy = false;
            for(Intent intent; (intent = this.shadowApp.getNextStartedService()) != null; busy = true) {
                // Skips an intent object that was already delivered, because the identity set's
                // add returns false, and any intent that matches the cache binding.
                if(!this.delivered.add(intent) || intent.filterEquals(this.cacheBind)) {
                    continue;
                }

                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // The service class is read from the intent's component; a class that cannot
                    // be found fails the test as an AssertionError.
                    this.service(type).onStartCommand(intent, 0, ++this.startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }

            for(Runnable work; (work = this.backgroundWork.poll()) != null; busy = true) {
                work.run();
            }

            // Idles the background loopers before the main looper, so their results are posted to
            // the main thread in the same round.
            for(Looper looper : ShadowLooper.getAllLoopers()) {
                if(looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }

            if(!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }

            // Returns only after a round that delivered nothing, ran nothing and found every
            // looper idle.
            if(!busy) {
                return;
            }
        }

        throw new AssertionError("The app never settled");
    }
}
