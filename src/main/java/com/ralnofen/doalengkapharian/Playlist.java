/*
 * Holds a playlist's tracks and moves through them. next and previous map the current track index
 * to a position in play order, step that position and map it back to a track. In SEQUENTIAL mode
 * the position is the index itself, and in SHUFFLE mode it is the index's place in shuffleOrder.
 * shuffleOrder is built lazily whenever it is missing or its size no longer matches the list.
 * PlaylistExpander builds a new playlist from parallel arrays, PlaylistFile reads and writes one
 * as JSON, and the constructor taking a PlaylistFile restores the fields that write stores.
 */
package com.ralnofen.doalengkapharian;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with its play order, repeat mode and current track. Asset tracks are
 * found under folder in the app's assets.
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum CreationMode { AUTOMATIC }

    /**
     * MANUAL is a user's next; COMPLETION is the end of a track, which repeats a track in
     * ONE_TRACK mode and stops at the end of the list unless all tracks repeat.
     */
    public enum ChangeReason { MANUAL, COMPLETION }

    public String id;
    public String name;
    public String description;
    /**
     * The path the playlist was built from; its folder holds the asset tracks.
     */
    public String source;
    public String category;
    public int flags;
    public String folder;
    public ArrayList<AudioItem> items;
    /**
     * A permutation of track indices: entry p is the track played at play position p.
     */
    public ArrayList<Integer> shuffleOrder;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public CreationMode creationMode = CreationMode.AUTOMATIC;
    public long lastUpdated;
    /**
     * Set by the playback code; it is neither read from nor written to the playlist file.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * -1 means no current track. setCurrentIndex does not check the range, and getCurrentItem
     * gives null for any invalid index.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds a playlist from a file that has been read.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.json is filled only by a successful read, so the file must have been read before
        // this constructor runs.
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        description = json.optString("description", null);
        source = json.optString("source", null);
        category = json.optString("category", null);
        flags = json.optInt("flags");
        folder = json.optString("folder", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a constant, and a
        // missing key keeps the default.
        playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", playlistMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        creationMode = CreationMode.valueOf(json.optString("creationMode", creationMode.name()));
        // The timestamp comes from the file's "timestamp" key, which read parses.
        lastUpdated = file.timestamp;

        items = new ArrayList<AudioItem>();
        JSONArray array = json.optJSONArray("items");
        // A missing "items" array gives an empty track list.
        for(int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = item.optString("uri", null);
            builder.title = item.optString("title", null);
            builder.description = item.optString("description", null);
            // A missing type keeps the builder's default type.
            builder.type = AudioItem.Type.valueOf(item.optString("type", builder.type.name()));
            items.add(builder.build());
        }
    }

    /**
     * Reads the app's setting that has the playlist managed (loaded, expanded and saved) by the
     * playlist manager.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Called before playlists are compared. Playlists hold no shared state to check.
     */
    public static void verifyState() {
    }

    public int size() {
        // null items count as an empty list; an expander whose arrays did not match builds such a
        // playlist.
        return (items == null) ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Same playlist: same id and source.
     */
    public boolean isSameAs(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so two playlists with no id and no source
        // count as the same.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(source, other.source);
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        // Fills the order with 0 to size-1 and shuffles it, so every track appears exactly once.
        shuffleOrder = new ArrayList<Integer>(size());
        for(int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of the list a MANUAL
     * change and ALL_TRACKS wrap to the first track; otherwise it returns -1 and the current index
     * stays.
     */
    public int next(ChangeReason reason) {
        if(size() == 0) {
            return -1;
        }
        // A track repeats only on COMPLETION; a MANUAL next in ONE_TRACK mode still moves on.
        if(reason == ChangeReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK &&
           isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track, orderPosition gives -1, so the next track is at position 0. For
        // example, with shuffleOrder [2, 0, 1] and current track 0: position 1 becomes 2, and
        // trackAt(2) is track 1.
        int position = orderPosition(currentIndex) + 1;
        // Example with 3 tracks at play position 2: the new position is 3, so COMPLETION with
        // repeat OFF or ONE_TRACK gives -1, while MANUAL or ALL_TRACKS wraps to position 0.
        if(position >= size()) {
            if(reason != ChangeReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, from the first to the last, and returns its index.
     */
    public int previous() {
        if(size() == 0) {
            return -1;
        }
        // previous takes no reason and always wraps. With no current track, -1 - 1 = -2 wraps to
        // the last position.
        int position = orderPosition(currentIndex) - 1;
        if(position < 0) {
            position = size() - 1;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Converts a track index to its play position. indexOf gives -1 for an index not in the order,
     * such as -1, which next turns into position 0.
     */
    private int orderPosition(int index) {
        if(playlistMode != PlaylistMode.SHUFFLE) {
            return index;
        }
        // A stale order, for example after the item list changed size, is rebuilt, which
        // reshuffles the play order.
        if(shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(index);
    }

    /**
     * Converts a play position back to a track index. It relies on orderPosition having run first
     * in SHUFFLE mode so that shuffleOrder exists and matches the size; next and previous keep
     * that order of calls.
     */
    private int trackAt(int position) {
        return (playlistMode == PlaylistMode.SHUFFLE) ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist, with its tracks from four parallel string arrays. folder is the directory
     * part of the source path.
     */
    public static class PlaylistExpander {
        public enum ExpandState { IDLE, PENDING, EXPANDING, DONE, CANCELLED }

        public String sourcePath;
        /**
         * volatile so that a cancel from another thread is seen by the loop in expand.
         */
        public volatile ExpandState state = ExpandState.IDLE;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String description;
        public String source;
        public String category;
        public int flags;
        String name;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        /**
         * One item per track: uri, title, description and the AudioItem.Type name. Arrays of
         * different lengths give no items. A cancel stops it and leaves the state CANCELLED.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // items are reset first, so a run cancelled before the loop or with mismatched arrays
            // leaves none.
            items = null;
            // Cancelled before starting: no timestamp is set and the state stays CANCELLED.
            if(isCancelled()) {
                return this;
            }
            state = ExpandState.EXPANDING;
            if(files != null && titles != null && descriptions != null && types != null &&
               files.length == titles.length && files.length == descriptions.length &&
               files.length == types.length) {
                items = new ArrayList<AudioItem>(files.length);
                for(int i = 0; i < files.length; i++) {
                    // Checked before each track; a cancel partway through leaves the tracks added
                    // so far in items.
                    if(isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a type name that is not an
                    // AudioItem.Type constant.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            // Mismatched arrays still reach this point, so the expansion ends DONE with null
            // items.
            timestamp = System.currentTimeMillis();
            state = ExpandState.DONE;
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.description = description;
            // sourcePath, when set, wins over source.
            playlist.source = (sourcePath != null) ? sourcePath : source;
            playlist.category = category;
            playlist.flags = flags;
            if(playlist.source != null) {
                int slash = playlist.source.lastIndexOf('/');
                // For example, "audio/list.json" gives the folder "audio", a source without a
                // slash gives "", and a null source leaves the folder null.
                playlist.folder = (slash >= 0) ? playlist.source.substring(0, slash) : "";
            }
            // The playlist gets the same list object as the expander, not a copy.
            playlist.items = items;
            playlist.lastUpdated = timestamp;
            playlist.creationMode = creationMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * A playlist's JSON file in the app's files.
     */
    public static class PlaylistFile {
        public enum FileState { READING, WRITING, WRITTEN, CANCELLED, ERROR }

        /**
         * Public and volatile so another thread can set CANCELLED to stop a read between chunks.
         */
        public volatile FileState state;
        /**
         * When the playlist's tracks were last updated.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        /**
         * The playlist's lastUpdated becomes the "timestamp" key that write stores.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.lastUpdated;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file, and an IOException (state ERROR) for one
         * that is not a playlist.
         */
        public void read(Context context, String filename) throws IOException {
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput opens a file in the app's private files directory.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[4096];
                int count;
                // Cancellation is checked before each 4096-byte chunk.
                while(!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // After a cancel, json and timestamp keep their earlier values.
            if(isCancelled()) {
                return;
            }
            try {
                // The whole file is decoded as UTF-8 and parsed as one JSON object.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric "timestamp" key fails here and goes to ERROR like any
                // other parse failure.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException(e);
            }
        }

        /**
         * Needs the constructor that takes a playlist. The caller owns the stream, which is
         * neither flushed nor closed here.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // put with a null value stores no key, so a null field is omitted here and comes
                // back null through optString's null fallback.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("source", playlist.source);
                json.put("category", playlist.category);
                json.put("flags", playlist.flags);
                json.put("folder", playlist.folder);
                json.put("playlistMode", playlist.playlistMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("creationMode", playlist.creationMode.name());
                JSONArray array = new JSONArray();
                for(int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                // Writes the JSON as UTF-8 bytes with nothing around it, matching read, which
                // parses the whole file as a single object.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
