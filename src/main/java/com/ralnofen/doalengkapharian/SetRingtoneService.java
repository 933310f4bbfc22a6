/*
 * One intent carries the track, the playlist folder and the sound type. onHandleIntent opens the
 * bytes through openTrack, maps the type to a public folder name, and writes the track there with
 * MediaStore flags that mark it as that kind. On Android 10 and later, it first inserts the row
 * and then streams into it. Earlier, it writes the file itself and then inserts a row that points
 * at it. The new row's Uri becomes the system default for the type, and one local broadcast
 * reports the outcome.
 */
package com.ralnofen.doalengkapharian;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RingtoneManager's types 1, 2
 * and 4): copies it, from the app's assets or from the audio cache, into the shared folder of that
 * kind, registers the copy with MediaStore and makes it the default. Broadcasts RINGTONE_SET, or
 * ERROR when the track cannot be had or written.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and both broadcast actions are built by appending to this prefix, so senders and
     * receivers must use the same key strings.
     */
    static final String PREFIX = "com.ralnofen.doalengkapharian.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = (AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without a type is treated as a ringtone request.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // The result stays ERROR unless every step below succeeds. A null stream, a failed insert
        // or a thrown exception all leave it unchanged.
        String action = PREFIX + "ERROR";
        try {
            InputStream in = openTrack(item, folder);
            if (in != null) {
                // Any type that is neither ringtone nor notification, alarm included, goes to the
                // alarms folder.
                String kind = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : Environment.DIRECTORY_ALARMS;
                // The copy keeps the track URI's last path segment as its file name. For example,
                // ".../audio/track1.mp3" is written as "track1.mp3".
                String name = Uri.parse(item.uri).getLastPathSegment();

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // Exactly one of the three kind flags is true. IS_MUSIC is false, so the copy is
                // listed as a sound rather than as a song.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

                Uri sound;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Shared storage is written through MediaStore from Android 10 on.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    // RELATIVE_PATH puts the row under the folder chosen above. The bytes are
                    // copied only when the insert returned a Uri.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
                    sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (sound != null) {
                        copy(in, getContentResolver().openOutputStream(sound));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(kind);
                    // The result of mkdirs is not checked; an existing folder is also fine. The
                    // write below then fails with an IOException if the folder is missing.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    // DATA tells MediaStore where the finished file lies. getContentUriForPath
                    // picks the media table that matches that path.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                if (sound != null) {
                    // This writes the system setting, so it needs the write-settings permission
                    // that the screen obtains before starting the service.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                    action = PREFIX + "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            // An IOException (asset, cache or copy) or a RuntimeException such as a missing
            // permission is only logged, and the ERROR broadcast still goes out.
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        // Both outcomes carry the type, so a receiver can tell which of the three sounds the
        // result is about.
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is read under the playlist's folder; a remote track only once it is cached.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // A null answer leads the caller to broadcast ERROR without touching storage.
        if ((item == null) || (item.uri == null)) {
            return null;
        }
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        // A remote track is never downloaded here. Without the cache map, or with the track not
        // yet cached, the answer is null.
        AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
        if ((map != null) && map.isCached(item.uri)) {
            return new FileInputStream(map.getPath(item.uri));
        }
        return null;
    }

    /**
     * Both streams are closed in the finally block even when a read or write throws; the output is
     * closed first.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
