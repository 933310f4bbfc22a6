/*
 * Tests AudioService under Robolectric. ShadowMediaPlayer reports every data source as a
 * one-second track and records each source it receives. A LocalBroadcastManager receiver collects
 * state, position, text, track and error broadcasts. Commands go in as start intents through the
 * ServiceController, and the main looper is then idled so playback callbacks and broadcasts run.
 * extras() reads one extra from each broadcast of an action and removes those broadcasts, so each
 * check sees only what came after the last one. Playlists come from the Audio378799 resource
 * arrays or are built inline, and two tests use PlaylistManagerTest helpers to run the playlist
 * manager.
 */
package com.ralnofen.doalengkapharian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String ACTION = "com.ralnofen.doalengkapharian.audio.action.";
    static final String BROADCAST = "com.ralnofen.doalengkapharian.broadcast.";
    static final String EXTRA = "com.ralnofen.doalengkapharian.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // The loaded playlist is static, so it is cleared to keep one test's playlist out of the
        // next.
        Audio378799_PlaylistManager.setLoadedPlaylist(null);
        // Every source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // Duration 1000 ms with no preparation delay, so preparing ends as soon as the looper
            // idles.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                                         "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only onCreate runs here; each test sets its own playlist.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /** The screen's playlist of three asset tracks under Audio378799/. */
    static Playlist tracks() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("com.ralnofen.doalengkapharian.Audio378799", null);
        builder.sourcePath = "Audio378799/playlist_844609_450419_378799";
        // Four parallel arrays of files, titles, descriptions and types, fetched by id and passed
        // to expand in that same order.
        String[][] arrays = new String[4][];
        int[] ids = {R.array.Audio378799_track_files, R.array.Audio378799_track_titles,
                     R.array.Audio378799_track_descriptions, R.array.Audio378799_track_types};
        for (int i = 0; i < 4; i++) {
            arrays[i] = RuntimeEnvironment.getApplication().getResources().getStringArray(ids[i]);
        }
        return builder.expand(arrays[0], arrays[1], arrays[2], arrays[3]).build();
    }

    void send(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action);
        // Tests that don't pick a track send -1 as the index.
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /** Plays to the end of the one-second track. */
    void finishTrack() {
        // Advancing the clock by the full 1000 ms reaches the end of the track, so completion
        // handling runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    List<String> extras(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + broadcast)) {
                // String.valueOf makes int extras comparable as text, so 400 becomes "400" and a
                // missing extra becomes "null".
                values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
            }
        }
        // Consumes the broadcasts just read, so a later call for the same action starts empty.
        received.removeIf(intent -> intent.getAction().equals(BROADCAST + broadcast));
        return values;
    }

    @Test
    public void playPlaysTheAssetTrackAndBroadcasts() {
        // The binder returned by onBind holds a reference back to this same service.
        assertSame(service, ((LocalServiceBinder<?>) service.onBind(new Intent())).serviceReference.get());
        service.setPlaylist(tracks());
        send("PLAY", 1);
        // Preparing comes first and Playing follows at once, because the preparation delay is
        // zero.
        assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Track 2"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // TRACK_INDEX is an int extra, hence the string "1" for the second track.
        assertEquals(Arrays.asList("1"), extras("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals("track2.ogg", service.getCurrentItem().uri);
        assertTrue(service.hasTrack() && service.isPlaying() && !service.isStreaming());
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void controlsActAndBroadcast() {
        Playlist playlist = tracks();
        service.setPlaylist(playlist);
        send("PLAY", 0);
        received.clear();
        send("PAUSE", -1);
        // seekTo is called on the paused player, and one POSITION_CHANGED broadcast carries the
        // new position.
        service.seekTo(400);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("400"), extras("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(400, service.getCurrentPosition());
        send("PLAY", -1);
        // Resuming from pause goes straight to Playing without preparing again, and the seek
        // position is kept.
        assertEquals(Arrays.asList("Paused", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(400, service.getCurrentPosition());

        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        // NEXT and PREVIOUS each prepare a new track, giving two Preparing and Playing pairs.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));

        send("STOP", -1);
        assertEquals(Arrays.asList("Stopped"), extras("STATE_CHANGED", "STATE"));
        assertFalse(service.hasTrack());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        // With no track, position and duration both read -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void trackEndGoesOnByRepeatAndShuffleModes() {
        Playlist playlist = tracks();
        service.setPlaylist(playlist);
        // ONE_TRACK means that when track 1 ends it plays again.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 1);
        finishTrack();
        assertTrue(service.isPlaying() && playlist.isCurrentIndex(1));

        // ALL_TRACKS wraps from the last index, 2, back to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 2);
        finishTrack();
        assertTrue(service.isPlaying() && playlist.isCurrentIndex(0));

        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // In the order 2, 0, 1 the current index 0 sits in the middle, so the track after it is 1.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        finishTrack();
        assertTrue(service.isPlaying() && playlist.isCurrentIndex(1));

        // Index 1 is last in the shuffle order, so with repeat OFF the service stops and stays on
        // 1.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        finishTrack();
        assertTrue(service.isStopped() && playlist.isCurrentIndex(1));
    }

    @Test
    public void missingAssetIsAnErrorAndRemoteTrackPlaysByUri() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("list", null);
        builder.sourcePath = "Audio378799/list";
        // A missing asset and a remote live stream, given empty titles and descriptions.
        service.setPlaylist(builder.expand(new String[] {"missing.ogg", "http://127.0.0.1/live"},
                new String[] {"", ""}, new String[] {"", ""}, new String[] {"AUDIO", "LIVE_STREAM"}).build());
        send("PLAY", 0);
        assertEquals(Arrays.asList(context.getString(R.string.error_playing_track)), extras("ERROR", "ERROR_MESSAGE"));
        // The failed asset never reaches the player, so no data source was recorded.
        assertTrue(service.isStopped() && sources.isEmpty());

        send("PLAY", 1);
        // The remote track is handed to the player by its URI as given.
        assertEquals(Arrays.asList(DataSource.toDataSource("http://127.0.0.1/live")), sources);
        assertTrue(service.isPlaying() && service.isStreaming());
        // With an empty title, the now-playing text shows the stream URI.
        assertEquals("http://127.0.0.1/live", service.getNowPlayingText());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlays() {
        // Saves the resource playlist to PlaylistManagerTest.FILE, then clears the loaded one so
        // the service must load it from the file.
        Playlist saved = tracks();
        Audio378799_PlaylistManager.setLoadedPlaylist(saved);
        PlaylistManagerTest.run(PlaylistManagerTest.action("SAVE", PlaylistManagerTest.FILE));
        Audio378799_PlaylistManager.setLoadedPlaylist(null);

        Intent play = new Intent(ACTION + "PLAY");
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        // The service does not hold this playlist id, so it needs the manager prefix and the load
        // PendingIntent to get it.
        play.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio378799_PlaylistManager.getActionPrefix());
        Intent load = Audio378799_PlaylistManager.createLoadIntent(context, PlaylistManagerTest.FILE);
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // Nothing plays until the playlist is loaded.
        assertFalse(service.hasTrack());

        // The load request the service sent is run through the manager.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // Running the load through the manager delivers the playlist to the service, which then
        // plays the requested index 2.
        PlaylistManagerTest.run(started);

        assertEquals(saved.items, service.getPlaylist().items);
        assertTrue(service.isPlaying() && service.getPlaylist().isCurrentIndex(2));
    }

    @Test
    public void expandedPlaylistReplacesTheHeldOneKeepingTheTrack() {
        Playlist held = tracks();
        service.setPlaylist(held);
        send("PLAY", 1);
        // Expanding the template playlist replaces the held playlist with the manager's loaded
        // one, keeping current index 1.
        Audio378799_PlaylistManager.setLoadedPlaylist(PlaylistManagerTest.template());
        PlaylistManagerTest.run(PlaylistManagerTest.expandIntent(null));

        Playlist expanded = service.getPlaylist();
        assertSame(Audio378799_PlaylistManager.getLoadedPlaylist(), expanded);
        assertEquals(3, expanded.size());
        assertTrue(expanded.isCurrentIndex(1));
    }
}
