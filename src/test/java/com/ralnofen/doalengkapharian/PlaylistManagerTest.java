/*
 * Drives the Audio378799_PlaylistManager IntentService through its LOAD, SAVE, EXPAND and CANCEL
 * action intents and records the local broadcasts it answers with. The loaded playlist is static
 * shared state: setUp clears it, and tests set it before an action and read it afterwards. Saved
 * playlists are JSON files in the app's files directory, and run() idles the main looper so
 * broadcasts are delivered before any assertion.
 */
package com.ralnofen.doalengkapharian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share this prefix, followed by "action." or "broadcast."; extra keys
     * use the separate EXTRA prefix.
     */
    static final String PREFIX = "com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.";
    static final String EXTRA = "com.ralnofen.doalengkapharian.PlaylistManager.extra.";
    static final String FILE = "Audio378799_playlist.json";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // The loaded playlist outlives a single test, so it is cleared first.
        Audio378799_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                                         "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    static Intent action(String name, String filename) {
        Intent intent = new Intent(PREFIX + "action." + name);
        // A null filename leaves the extra out, which the LOAD and EXPAND error cases rely on.
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    static Intent expandIntent(String filename) {
        Intent intent = action("EXPAND", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio378799_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio378799_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio378799_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio378799_track_types);
        // Saving after expansion is requested only when a filename is given.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
        return intent;
    }

    static void run(Intent intent) {
        // Handles the intent synchronously, destroys the service, then idles so the queued
        // broadcasts reach the receiver.
        Robolectric.buildIntentService(Audio378799_PlaylistManager.class, intent).create().handleIntent().destroy();
        shadowOf(getMainLooper()).idle();
    }

    /** The screen's own template: its id and source path, no tracks. */
    static Playlist template() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        builder.sourcePath = "Audio378799/playlist_844609_450419_378799";
        builder.playlistId = "com.ralnofen.doalengkapharian.Audio378799";
        return builder.build();
    }

    static Playlist twoTracks(long timestamp) {
        // One file track and one live stream, each with its own type, so saved JSON can be checked
        // per item.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("list", "List");
        builder.sourcePath = "Audio378799/list";
        builder.expand(new String[] {"a.ogg", "http://127.0.0.1/live"}, new String[] {"A", "Live"},
                       new String[] {"first", "stream"}, new String[] {"AUDIO", "LIVE_STREAM"});
        builder.timestamp = timestamp;
        return builder.build();
    }

    /**
     * Saves through the service, then clears the loaded playlist and the broadcasts so the test's
     * next step starts clean.
     */
    void save(Playlist playlist) {
        Audio378799_PlaylistManager.setLoadedPlaylist(playlist);
        run(action("SAVE", FILE));
        Audio378799_PlaylistManager.setLoadedPlaylist(null);
        received.clear();
    }

    Intent last(String broadcast) {
        // Asserts that the latest broadcast has the given action and returns it; it fails if
        // nothing was received.
        Intent intent = received.get(received.size() - 1);
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    @Test
    public void loadGivesFreshPlaylistOrTellsStaleMissingAndNoFilename() {
        Playlist saved = twoTracks(System.currentTimeMillis());
        save(saved);
        run(action("LOAD", FILE));
        assertEquals("list", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio378799_PlaylistManager.getLoadedPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals("Audio378799", loaded.folder);

        // The file is two days old against a one-day limit (86,400,000 ms), so LOAD reports STALE.
        save(twoTracks(System.currentTimeMillis() - 2 * 86400000L));
        Intent load = action("LOAD", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        run(load);
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        run(action("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // LOAD without a filename ends in an ERROR broadcast with ERROR_LOADING.
        run(action("LOAD", null));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsTracksFromArraysAndSavesThemForLoad() {
        Audio378799_PlaylistManager.setLoadedPlaylist(template());
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // The audio service holds its own template instance, and it must show three tracks once
        // EXPAND has run.
        player.get().setPlaylist(template());
        run(expandIntent(FILE));
        assertEquals(3, player.get().getPlaylist().size());
        player.destroy();
        // The first broadcast is PLAYLIST_EXPANDED and the last is PLAYLIST_SAVED, because a
        // filename was given.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        last("PLAYLIST_SAVED");
        Playlist expanded = Audio378799_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, expanded.size());
        AudioItem second = expanded.getItem(1);
        // Index 1 comes from the second entry of each of the four resource arrays.
        assertEquals("track2.ogg|Track 2|Second track|AUDIO",
                     second.uri + "|" + second.title + "|" + second.description + "|" + second.type);
        assertEquals("Audio378799", expanded.folder);

        Audio378799_PlaylistManager.setLoadedPlaylist(null);
        run(action("LOAD", FILE));
        last("PLAYLIST_LOADED");
        assertEquals(expanded.items, Audio378799_PlaylistManager.getLoadedPlaylist().items);

        Audio378799_PlaylistManager.setLoadedPlaylist(null);
        // With no loaded playlist and no filename, EXPAND ends in ERROR_EXPANDING.
        run(expandIntent(null));
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesJsonAndKeepsStatusInPreferences() throws Exception {
        save(twoTracks(1000L));
        assertEquals(PlaylistStatus.SAVED, Audio378799_PlaylistManager.getStatus(context));
        File file = new File(context.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The timestamp of 1000 set in twoTracks is written unchanged to the JSON.
        assertEquals(1000L, json.getLong("timestamp"));
        assertEquals("LIVE_STREAM", json.getJSONArray("items").getJSONObject(1).getString("type"));

        // save() cleared the loaded playlist, so this SAVE has nothing to write and reports
        // ERROR_SAVING, also stored as the persisted status.
        run(action("SAVE", FILE));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio378799_PlaylistManager.getStatus(context));
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        save(twoTracks(System.currentTimeMillis()));
        IntentServiceController<Audio378799_PlaylistManager> loading =
                Robolectric.buildIntentService(Audio378799_PlaylistManager.class, action("LOAD", FILE)).create();
        // The cancel arrives through onStartCommand before the queued LOAD runs, so the load
        // reports CANCELLED_LOADING and loads nothing.
        loading.get().onStartCommand(action("CANCEL", null), 0, 1);
        loading.handleIntent();
        shadowOf(getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio378799_PlaylistManager.getLoadedPlaylist());

        received.clear();
        Playlist template = template();
        Audio378799_PlaylistManager.setLoadedPlaylist(template);
        IntentServiceController<Audio378799_PlaylistManager> expanding =
                Robolectric.buildIntentService(Audio378799_PlaylistManager.class, expandIntent(FILE)).create();
        expanding.get().onStartCommand(action("CANCEL", null), 0, 1);
        expanding.handleIntent();
        shadowOf(getMainLooper()).idle();
        // The cancellation is the first broadcast, and the loaded playlist stays the very same
        // template object.
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertSame(template, Audio378799_PlaylistManager.getLoadedPlaylist());
    }
}
