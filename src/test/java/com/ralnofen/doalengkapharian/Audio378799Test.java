/*
 * Drives the audio screen under Robolectric, with the player and cache services bound to real
 * instances. setUp registers both binders. open builds a screen and menu, and runServices feeds
 * each started service intent into the shared player or a fresh playlist manager, so tests run the
 * flow step by step on one thread. Helpers click, select and pick context entries and then run
 * what those actions queued. The tests check list loading, playback controls, modes and their
 * stored preferences, the track info dialog against a local Shoutcast page, sharing, and the
 * permission steps for setting sounds.
 */
package com.ralnofen.doalengkapharian;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen and services are built as real objects, so assertions read the actual views and
 * player state.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio378799Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> playerController;
    private AudioService player;
    /**
     * open reassigns this field, and tearDown destroys whichever screen is current.
     */
    private ActivityController<? extends Audio378799> controller;
    private Audio378799 activity;
    private MenuBuilder menu;

    /** Binds both services as the system would; the screen opens as the dashboard starts it. */
    @Before
    public void setUp() {
        // Every source reports 90000 ms of media and no preparation delay, which is where the
        // "1:30" total in the tests comes from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // One player instance serves both the binding and the start commands that runServices
        // delivers.
        playerController = Robolectric.buildService(AudioService.class).create();
        player = playerController.get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        // bindService with an intent equal to this one returns the player's binder. The action and
        // class must match what the screen binds with, or it never connects.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ralnofen.doalengkapharian.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Closes the screen and the player, so that none of their receivers outlive the test. */
    @After
    public void tearDown() {
        // Every test sets controller, either through open or directly, before this runs.
        controller.pause().stop().destroy();
        playerController.destroy();
    }

    private Audio378799 open(Class<? extends Audio378799> screen) {
        if (controller != null) {
            // The previous screen is destroyed first, so a second open does not leave two screens
            // alive.
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(screen,
                new Intent().setClassName(app, Audio378799.class.getName()));
        // setup runs the whole lifecycle up to a visible, resumed screen.
        activity = controller.setup().get();
        runServices();
        // The menu is created but not prepared; tests that check checked states call
        // onPrepareOptionsMenu themselves.
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return activity;
    }

    /** Runs what the screen asked of the player and the playlist manager, in order. */
    private void runServices() {
        // At most 20 rounds guard against services that keep starting each other. Each round idles
        // the looper, then takes one queued start.
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The round number stands in as the start id.
                player.onStartCommand(intent, 0, i);
            } else if (name.equals(Audio378799_PlaylistManager.class.getName())) {
                // A fresh manager handles each intent synchronously. Intents for any other service
                // are taken off the queue here and dropped, so ringtone tests read theirs through
                // runRingtoneService instead.
                Robolectric.buildIntentService(Audio378799_PlaylistManager.class, intent).create().handleIntent();
            }
        }
    }

    private RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    private boolean shows(int id) {
        // INVISIBLE and GONE both count as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void select(int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
        runServices();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void pickFromRow(int position, int titleId) {
        ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
        // createContextMenu lets the row's own listener fill the menu. Entries are then matched by
        // the resolved string, so the row's position must already be laid out.
        rows().getChildAt(position).createContextMenu(contextMenu);
        String title = activity.getString(titleId);
        for (int i = 0; i < contextMenu.size(); i++) {
            MenuItem item = contextMenu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
                // The selection is followed by an idle so that dialogs or starts it posts happen
                // before the caller asserts.
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    private Dialog awaitTrackInfo() throws InterruptedException {
        // The info is loaded off the main thread. Polling up to 100 times at 50 ms waits at most
        // about 5 s, with each idle delivering the posted result. The latest dialog is returned
        // even if the flag never turned on.
        for (int i = 0; i < 100 && !activity.showingTrackInfo; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static void pressOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String titleOf(RecyclerView rows, int position) {
        return ((TextView) rows.getChildAt(position).findViewById(R.id.track_row_title)).getText().toString();
    }

    /**
     * These are the titles and order of the tracks shipped in the app's assets.
     */
    private static final String[] SHIPPED = { "Track 1", "Track 2", "Track 3" };

    private void assertShowsShippedTracks() {
        shadowOf(getMainLooper()).idle();
        // Checking the count first shows that no extra rows appeared.
        assertEquals(SHIPPED.length, rows().getChildCount());
        for (int i = 0; i < SHIPPED.length; i++) {
            assertEquals(SHIPPED[i], titleOf(rows(), i));
        }
    }

    /** The same screen where the app's setting says the playlist is not expandable. */
    public static class InlineAudio378799 extends Audio378799 {
        private Resources resources;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (resources == null) {
                // The wrapper is created once and cached. It shares the real assets, metrics and
                // configuration and overrides only getBoolean.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // playlist_expandable always reads false here; every other boolean keeps
                        // its real value.
                        return (id != R.bool.playlist_expandable) && super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void stoppedBeforeTheServicesConnectUnbindsThemAndBindsAgainOnRestart() {
        controller = Robolectric.buildActivity(Audio378799.class,
                new Intent().setClassName(app, Audio378799.class.getName()));
        // The screen is stopped without idling the looper, so the services have not yet reported
        // connected when it stops.
        activity = controller.create().start().get();
        controller.stop();
        // Two unbound connections, one for the player and one for the cache.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        controller.restart().resume();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void listShowsTheShippedTracksThroughTheManagerOrAtOnce() {
        open(Audio378799.class);
        assertShowsShippedTracks();

        // Selecting without running services catches the pending state: the refresh item shows its
        // progress view until the manager's work completes.
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        runServices();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertShowsShippedTracks();

        // The non-expandable screen shows the same tracks without a manager round and has no
        // refresh item at all.
        open(InlineAudio378799.class);
        assertShowsShippedTracks();
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsAct() {
        open(Audio378799.class);
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

        rows().getChildAt(0).performClick();
        runServices();
        assertEquals("Track 1", text(R.id.track_title));
        // 90000 ms formats as 1 min 30 s.
        assertEquals("1:30", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's range is the duration in milliseconds.
        assertEquals(90000, seekBar.getMax());
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));

        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));

        // The third argument marks the change as made by the user, so the screen seeks the player.
        // 30000 ms reads back as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeToastKeepAndShowIt() {
        open(Audio378799.class);
        // The screen stores its modes in this preferences file, so the test reads the stored
        // values directly.
        SharedPreferences prefs = app.getSharedPreferences("com.ralnofen.doalengkapharian.AudioActivity", 0);
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        ImageView play = (ImageView) activity.findViewById(R.id.play);
        // The shuffle indicator shares the play button's tint only while shuffle is on.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        // One tap on repeat yields ONE_TRACK in the preferences, in the player and in the icon.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Menu entries set a mode directly instead of cycling, and the icon, tint and stored
        // values follow them.
        select(R.id.repeat_mode_all);
        select(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        // Checked states are set only when the menu is prepared, hence the explicit call.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheAssetTitleAndTheStreamsShoutcastFields() throws Exception {
        open(Audio378799.class);
        // Row 0 is a shipped asset, so its dialog has only the title and hides the Shoutcast text.
        pickFromRow(0, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();
        assertEquals("Track 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        pressOk(dialog);
        assertFalse(activity.showingTrackInfo);
        // Robolectric prepares a managed dialog only when it creates it.
        activity.removeDialog(2);

        // Port 0 lets the system pick a free port on the loopback interface.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The body parses as 5 current, status 1, 10 peak, 50 max, 4 unique, 128 kbps and the
            // title "Live Song".
            byte[] body = "<html><body>5,1,10,50,4,128,Live Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AudioItem.Builder stream = new AudioItem.Builder();
            // The metadata task drops "/stream" and asks this host and port for /7.html, which is
            // the context served above.
            stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            stream.title = "Radio";
            stream.type = AudioItem.Type.LIVE_STREAM;
            AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) rows().getAdapter();
            // The stream is added straight to the adapter's playlist as a fourth row, at position
            // 3; the notify and idle lay that row out.
            adapter.playlist.items.add(stream.build());
            adapter.notifyDataSetChanged();
            shadowOf(getMainLooper()).idle();

            pickFromRow(3, R.string.audio_context_menu_track_info);
            dialog = awaitTrackInfo();
        } finally {
            // The server stops even if waiting fails; the dialog has already been fetched by then.
            server.stop(0);
        }
        String line = System.getProperty("line.separator");
        // The title and song are joined by a blank line of the platform separator.
        assertEquals("Radio" + line + line + "Live Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // Status 1 is shown as "Online", and each count appears on its own line in the same order
        // as the parsed fields.
        assertEquals("Online" + line + "Listeners: 5 (4 unique)" + line + "Peak listeners: 10" + line
                + "Max listeners: 50" + line + "Bitrate: 128 kbps",
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    @Test
    public void shareFromATrackSendsItsNowPlayingText() {
        open(Audio378799.class);
        // Row 1 holds Track 2, and its share entry starts an ACTION_SEND with the now-playing
        // text.
        pickFromRow(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Runs the SetRingtoneService that the screen started; answers the sound it set for that type. */
    private Uri runRingtoneService(int type) {
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void ringtoneNotificationAndAlarmAreSetAfterThePermissionSteps() {
        // A mounted external storage state lets the service create the public folder and write the
        // copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op refused, the first ringtone pick goes through a confirm
        // dialog and then the system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(Audio378799.class);

        pickFromRow(0, R.string.audio_context_menu_ringtone);
        pressOk(ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The op is allowed before the result is delivered, so the screen sees the permission when
        // it checks again.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        String[] storage = { "android.permission.WRITE_EXTERNAL_STORAGE" };
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Next, the screen requests storage permission with request code 1. The result passes 0,
        // which is PERMISSION_GRANTED.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(1, storage, new int[] { 0 });
        Uri ringtone = runRingtoneService(RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);

        // Both permissions are already held now, so the notification and alarm picks start the
        // service right away, and each type gets its own new row.
        pickFromRow(0, R.string.audio_context_menu_notification_sound);
        Uri notification = runRingtoneService(RingtoneManager.TYPE_NOTIFICATION);
        pickFromRow(0, R.string.audio_context_menu_alarm_sound);
        Uri alarm = runRingtoneService(RingtoneManager.TYPE_ALARM);
        assertNotNull(notification);
        assertNotNull(alarm);
        assertNotEquals(ringtone, notification);
        assertNotEquals(notification, alarm);
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToTheCurrentTrack() {
        open(Audio378799.class);
        // Row 2 is Track 3, and playing it makes it the track that share and go-to refer to.
        rows().getChildAt(2).performClick();
        runServices();

        select(R.id.share);
        assertEquals("Listening to Track 3", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        select(R.id.stop);
        // Stopping leaves the play button shown again.
        assertTrue(player.isStopped());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));

        select(R.id.goto_current_track);
        // After a stop there is no current track, so going to it only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
