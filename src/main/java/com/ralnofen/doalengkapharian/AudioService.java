/*
 * Plays one Playlist at a time. Commands arrive as startService intents handled in onStartCommand,
 * bound clients call the public getters and setters directly, and every change is reported as a
 * local broadcast carrying CATEGORY_DEFAULT. A PLAY for a playlist the service does not hold sends
 * the manager's load intent, then waits for both the static hand-over and the PLAYLIST_LOADED
 * broadcast before playing. Each track gets a new MediaPlayer prepared asynchronously; completion
 * moves on through the playlist and errors stop playback.
 */
package com.ralnofen.doalengkapharian;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: asset tracks through their file descriptor under the
 * playlist's folder, remote tracks by their uri. Actions come through startService, and clients
 * that bind get the service itself. Changes go out as local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener {
    /**
     * Copied into the playlist's playerState and sent by name in STATE_CHANGED broadcasts.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.ralnofen.doalengkapharian.audio.action.";
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.ralnofen.doalengkapharian.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.ralnofen.doalengkapharian.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * The running service, for the playlist manager's static notifications.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds, when resume playback is set.
     */
    public int startPosition;
    /**
     * Set by bound clients through setResumePlayback; onPrepared seeks to startPosition only while
     * it is true.
     */
    private boolean resumePlayback;

    /**
     * Main-thread handler: static playlist hand-overs are posted here, so takePlaylist runs on the
     * same thread as the lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocalServiceBinder<AudioService> binder = new LocalServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Assigned only in setState, so broadcasts and the playlist's copy stay in step.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;

    /**
     * A PLAY that waits for its playlist to be loaded.
     */
    private String pendingPlaylistId;
    /**
     * Read when the load broadcast arrives; a second PLAY before then overwrites both pending
     * values.
     */
    private int pendingTrackIndex;
    /**
     * Non-null while a load is awaited; it is registered once even across repeated PLAYs.
     */
    private BroadcastReceiver loadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set only after broadcastManager is ready, so a static hand-over that finds it can
        // broadcast.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Releases the player without the Stopped broadcast that stop() would send.
        releasePlayer();
        // A load that is still awaited is abandoned.
        if(loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing.
        String action = (intent != null) ? intent.getAction() : null;

        if(ACTION_PLAY.equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);

            // Loads only when the requested id differs from the held playlist and both the load
            // intent and the manager prefix were supplied; otherwise the index plays in the held
            // playlist, or nothing happens when none is held.
            if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) &&
               loadIntent != null && managerPrefix != null) {
                loadAndPlay(playlistId, trackIndex, loadIntent, managerPrefix);
            } else {
                play(trackIndex);
            }
        } else if(ACTION_PAUSE.equals(action)) {
            // Pause is ignored unless a track is playing, so a track that is still Preparing goes
            // on.
            if(state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if(ACTION_STOP.equals(action)) {
            stop();
            // stopSelf ends the started state; bound clients keep the service alive until they
            // unbind.
            stopSelf();
        } else if(ACTION_NEXT.equals(action)) {
            if(playlist != null) {
                // An index that is not valid is dropped by startTrack's isValidIndex check.
                startTrack(playlist.next(Playlist.ChangeReason.MANUAL));
            }
        } else if(ACTION_PREVIOUS.equals(action)) {
            if(playlist != null) {
                startTrack(playlist.previous());
            }
        }

        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Sends the load request and plays the track once the manager reports PLAYLIST_LOADED and
     * onPlaylistLoaded has handed over the playlist.
     */
    private void loadAndPlay(String playlistId, int trackIndex, PendingIntent loadIntent,
                             String managerPrefix) {
        // Overwrites any earlier pending request, so only the latest id and index are played.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;

        if(loadReceiver == null) {
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // PLAYLIST_LOADED broadcasts are ignored until takePlaylist has installed the
                    // pending playlist.
                    if(playlist != null && playlist.id != null &&
                       playlist.id.equals(pendingPlaylistId)) {
                        // The receiver unregisters itself, so a later load registers a new one.
                        broadcastManager.unregisterReceiver(loadReceiver);
                        loadReceiver = null;
                        // Cleared before play, so takePlaylist no longer treats later loads of
                        // this id as pending.
                        pendingPlaylistId = null;
                        play(pendingTrackIndex);
                    }
                }
            };
            // The filter includes CATEGORY_DEFAULT so that a broadcast sent with that category
            // still matches.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadReceiver, filter);
        }

        try {
            // A cancelled load intent reports an error, but the receiver stays registered and the
            // request stays pending.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            broadcastError();
        }
    }

    /**
     * A paused current track (or -1) resumes; -1 otherwise starts the first track in play order.
     */
    private void play(int trackIndex) {
        if(playlist == null) {
            return;
        }
        // Example: paused at track 2, a PLAY with 2 or -1 resumes, while a PLAY with 3 starts
        // track 3 on a new player.
        if(state == State.Paused && (trackIndex == -1 || playlist.isCurrentIndex(trackIndex))) {
            player.start();
            setState(State.Playing);
            return;
        }
        if(trackIndex == -1) {
            // A -1 while not paused asks the playlist for its next index by the manual rule, and
            // startTrack ignores the result if it is invalid.
            trackIndex = playlist.next(Playlist.ChangeReason.MANUAL);
        }
        startTrack(trackIndex);
    }

    private void startTrack(int trackIndex) {
        // Out-of-range indexes, including -1, leave playback unchanged.
        if(!playlist.isValidIndex(trackIndex)) {
            return;
        }
        // Set before preparing, so the playlist already points at this track when TRACK_CHANGED
        // goes out.
        playlist.setCurrentIndex(trackIndex);

        // A new player for each track; the old one is released first so only one holds resources.
        releasePlayer();
        currentItem = playlist.getItem(trackIndex);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if(currentItem.isAsset()) {
                // Asset uris are relative to the playlist's folder and are opened as a descriptor
                // range inside the app's assets.
                AssetFileDescriptor afd = getAssets().openFd(currentItem.getAssetPath(playlist.folder));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                         afd.getLength());
                } finally {
                    // MediaPlayer no longer needs the descriptor once setDataSource returns, so it
                    // is closed right away.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // The broadcasts go out before prepareAsync, so listeners see Preparing and the new
            // track before onPrepared can fire.
            setState(State.Preparing);

            Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
            trackChanged.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            broadcast(trackChanged);
            broadcastNowPlayingText();

            // Preparation finishes in onPrepared or fails in onError.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
            broadcastError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is not cleared here, so while resume playback is set, each prepared track
        // seeks to it.
        if(resumePlayback && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * Goes on by the repeat and shuffle modes, and stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a playlist, completion behaves like reaching the end.
        int next = (playlist != null) ? playlist.next(Playlist.ChangeReason.COMPLETION) : -1;
        if(next == -1) {
            stop();
        } else {
            startTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcastError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // Stopping a service that is already stopped sends nothing.
        if(state != State.Stopped) {
            setState(State.Stopped);
            broadcastNowPlayingText();
        }
    }

    private void releasePlayer() {
        if(player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if(playlist != null) {
            // The playlist keeps its own copy, so its holder can read the state without the
            // service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Sent by name, so receivers rebuild it with State.valueOf.
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError() {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track));
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The manager loaded a playlist: a running service that holds it, or waits for it, takes it.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        updatePlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        updatePlaylist(playlist);
    }

    private static void updatePlaylist(final Playlist newPlaylist) {
        // Read once, so the null check and the post use the same service even if onDestroy clears
        // the field.
        final AudioService service = instance;
        if(service != null) {
            // Posted so that takePlaylist always runs on the main thread, whatever thread the
            // caller is on.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * The playing track stays current in the new list.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // When newPlaylist.isSameAs the held one, the current track is found in it by uri;
        // otherwise it is taken only if a load for its id is pending, and any other playlist is
        // ignored.
        if(newPlaylist.isSameAs(playlist)) {
            if(currentItem != null) {
                int index = -1;
                // The first match wins; for example, current uri b.mp3 in a.mp3, b.mp3 gives 1,
                // and a uri no longer listed gives -1.
                for(int i = 0; i < newPlaylist.size() && index == -1; i++) {
                    if(currentItem.uri.equals(newPlaylist.getItemUri(i))) {
                        index = i;
                    }
                }
                newPlaylist.setCurrentIndex(index);
            }
            // Carries the live state over, because the new object has not been through setState.
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        } else if(pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            // Installed without touching playback; the load receiver starts the pending track.
            playlist = newPlaylist;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist with no checks, leaving the state and current item as they are.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Defaults are returned, and setRepeatMode is ignored, while no playlist is held.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Playing or holding a remote track.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The item the player holds, null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The track's title, or its uri when it has none; the no-track text when stopped.
     */
    public String getNowPlayingText() {
        if(currentItem == null) {
            return getString(R.string.no_track);
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ?
                currentItem.title : currentItem.uri;
    }

    /**
     * In milliseconds; -1 when no track is playing or paused.
     */
    public int getCurrentPosition() {
        // Preparing and Stopped give -1, so the player is not asked before it is prepared.
        return (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 when unknown.
     */
    public int getDuration() {
        return (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks while Preparing or Stopped are dropped without a broadcast.
        if(state == State.Playing || state == State.Paused) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            // Carries the requested position, not one read back from the player.
            broadcast(intent);
        }
    }
}
