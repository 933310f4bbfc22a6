/*
 * Shows an audio playlist with transport controls and drives playback by sending action intents to
 * a bound AudioService, then mirrors that service's state from local broadcasts. The playlist is
 * either built inline from four parallel string-array resources or, when it is expandable, loaded,
 * expanded and saved as JSON by Audio378799_PlaylistManager, whose results come back as
 * broadcasts. onStart binds the player and cache services and registers receivers; onStop saves,
 * cancels the cache sync, unbinds and unregisters, so the binding flags must stay paired across
 * both callbacks. Shuffle and repeat modes persist in a named preferences file. Context-menu
 * actions cover track info, sharing, cache downloads and ringtone setting behind permission steps.
 */
package com.ralnofen.doalengkapharian;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio378799 extends AndromoActivity
  implements View.OnClickListener, AudioPlaylistAdapter.OnTrackClickListener, AudioPlaylistAdapter.OnTrackContextMenuListener
{
  /**
   * Static, so one checker serves every instance of this activity; isParentReachable passes it the
   * "material" key along with this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * -1 means the index has not been looked up yet. onCreate fills it once through
   * AppStrings.getAppNameIndex, and the share paths use it to name the app when no track text is
   * available.
   */
  int appNameIndex = -1;
  /**
   * Each flag gates one context-menu entry and its handler in onContextItemSelected. None of them
   * is reassigned in this class, so all of those entries are offered.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Holds what the blink runnable applies on its next run: true makes the current-time view
   * visible, false hides it. The runnable flips the value after each run.
   */
  private boolean progressVisible = false;
  /**
   * Each receiver field is non-null only between its registration in onStart and its
   * unregistration in onStop. The null checks in onStart keep a receiver from being registered
   * twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Set once in onCreate. Many handlers call recyclerView.getAdapter() without a null check, so it
   * must be found in the layout before anything else uses it.
   */
  protected RecyclerView recyclerView;

  /**
   * Used both to restore the saved first visible row in bindPlaylistAdapter and to read it back in
   * savePlaybackState under the "listIndex" key.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * View caches filled lazily by the setters below. onStop nulls titleView and seekBar so the next
   * update looks them up again, and a null seekBar also stops progressUpdater from reposting
   * itself.
   */
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;

  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * The activity's own playlist. It is replaced by the service's instance in onServiceConnected
   * when the two match, and by the manager's loaded playlist when a load or expansion finishes.
   */
  private Playlist playlist;
  /**
   * Created and started each time the cache service connects, and cancelled in onStop so its
   * result does not touch the adapter after the screen stops.
   */
  private CacheSyncTask cacheSyncTask;
  private AudioCacheObserver cacheObserver;

  /**
   * Mirrors the text most recently passed to setTrackTitle. It is saved across recreation and
   * compared with the no_track string to decide whether a new now-playing text should overwrite
   * it.
   */
  private String statusText;

  /**
   * pendingItem is the track whose info is being fetched for dialog 3, saved under
   * "GettingTrackInfo"; pendingTask is the running metadata task, cancelled when the progress
   * dialog is cancelled or the activity is destroyed.
   */
  AudioItem pendingItem;
  MetadataTask pendingTask;
  /**
   * trackInfoView is the content of dialog 2. The trackInfo strings fill it in onPrepareDialog and
   * are saved in instance state, so the dialog can be refilled after recreation.
   */
  View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Compared against a live stream's uri in hasNewTrackHtml; when they are equal, the track-info
   * request skips the stream metadata fetch and shows the dialog without metadata.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist goes through Audio378799_PlaylistManager (load, expand, save) instead
   * of being built inline in onCreate. It is saved in instance state so a recreated activity keeps
   * the same path.
   */
  private boolean playlistExpandable;
  /**
   * When true, bindPlaylistAdapter or onServiceConnected starts track 0 once the service is bound
   * and idle, then clears it.
   */
  private boolean playPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfig;

  /**
   * Background color applied to the controls bar in onToolbarSwatchReady, kept only when the
   * callback passes a value other than -1.
   */
  private int swatchColor;
  /**
   * A pending ringtone action waiting on permission: permissionRequest holds the menu code 1, 2 or
   * 3 and permissionTrack the track index, with -1 meaning nothing is pending. The menu code
   * doubles as the permission request code.
   */
  private int permissionRequest = -1;
  private int permissionTrack = -1;

  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast is created lazily and reused, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;

  /**
   * toolbarColor tints the play, pause, previous and next icons, the time texts and the active
   * shuffle or repeat indicator; accentColor tints the indicators when their mode is off.
   * applyToolbarColors sets both.
   */
  private int toolbarColor = -536870913;
  private int accentColor = -536870913;
  /**
   * Records a refresh-spinner request made before the options menu exists; onCreateOptionsMenu
   * starts the spinner once it has the refresh item.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
   * expandable and saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is shown; its OK button and cancel listener clear it, and
   * onSaveInstanceState uses it to decide whether to record the dialog's scroll position.
   */
  boolean showingTrackInfo;
  private MenuItem refreshItem;

  /**
   * Created during construction, so posted runnables run on the thread that created the activity,
   * which is where dialogs are removed and shown.
   */
  private final Handler handler = new Handler();
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is consumed
   * once: reset to -1 after an autoplay attempt, whether or not playback actually started.
   */
  private int autoPlayTrack = -1;

  private static boolean defaultEnabled = true;

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Reads the parent activity class names from the activity_000_classes string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio378799_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * The body is empty and super is not called, so any parent implementation of this hook does not
   * run for this screen.
   */
  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Wires the controls and the list, restores dialog and status state from the bundle, then either
   * starts a playlist load, builds the playlist inline or, when the manager is already busy, only
   * reflects its progress. The audio service is not bound yet here, so autoplay waits until the
   * connection arrives.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Kept for registering and unregistering the three in-process receivers in onStart and onStop.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio378799_activity_title);

    // The controls stub is inflated before the button lookups that follow, because play, pause and
    // the other controls exist only once the stub has been replaced by its layout.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps the id declared in its own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // On a fresh instance the cached field is still null here, so the button is found in the
    // layout. updatePlayPauseButtons repeats the same lazy lookup.
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    // Previous, next, shuffle and repeat share the activity as their listener; onClick(View) tells
    // them apart by view id.
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    this.recyclerView = findViewById(R.id.recycler);

    // Tells RecyclerView that its own size does not depend on the adapter's contents, so content
    // changes do not force a full relayout of the parent.
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    // Skipped when the index is already known.
    if (this.appNameIndex == -1)
    {
      this.appNameIndex = AppStrings.getAppNameIndex(this);
    }

    // Also true when a track-info fetch was in flight at save time, so the playlist load below
    // asks for a maximum age of 0 in either case.
    boolean wasShowingTrackInfo = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      wasShowingTrackInfo = this.showingTrackInfo;

      // Each key read here is written under the same name in onSaveInstanceState; renaming one
      // side alone silently loses that value.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        wasShowingTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Puts the previous title back on screen right away, before the service is bound and can
      // supply its own now-playing text.
      this.statusText = savedInstanceState.getString("StatusText");

      if (this.statusText != null)
      {
        setTrackTitle(this.statusText);
      }

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // An intent without the "AutoPlayTrack" extra leaves autoPlayTrack at -1, meaning no autoplay.
    Intent launchIntent = getIntent();
    if (launchIntent != null) {
      this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);

      launchIntent.getBooleanExtra("fromNotification", false);
    }

    this.playPending = false;

    // A new load or inline build is started only while the manager is not already loading or
    // expanding; otherwise the running request will deliver the playlist through
    // PlaylistManagerReceiver.
    if (!Audio378799_PlaylistManager.isLoadingOrExpanding(this)) {
      // Turning on needRefreshAction keeps the refresh item in the options menu for expandable
      // playlists.
      this.playlistExpandable = Playlist.isExpandable(this);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // Example: with the track-info dialog up or being fetched the max age is 0. Otherwise it
        // is one day. The manager receives it as MAX_AGE_MILLISECS.
        long maxAgeMillis = (this.showingTrackInfo) || (wasShowingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAgeMillis);
      } else {
        // Builds the playlist synchronously, item i taking files[i], titles[i], descriptions[i]
        // and types[i] from the four parallel resource arrays.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.sourcePath = "Audio378799/playlist_844609_450419_378799";
        builder.state = Playlist.PlaylistExpander.ExpandState.IDLE;

        Resources res = getResources();

        String[] files = res.getStringArray(R.array.Audio378799_track_files);
        String[] titles = res.getStringArray(R.array.Audio378799_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio378799_track_descriptions);
        String[] types = res.getStringArray(R.array.Audio378799_track_types);

        builder.items = null;

        builder.state = Playlist.PlaylistExpander.ExpandState.IDLE;

        expand:
        {
          // If any array is null or the lengths differ, the loop is skipped and items stays null,
          // yet the timestamp and DONE state below are still set, so the result is a playlist with
          // no items.
          if ((files != null) && (titles != null) && (descriptions != null) && (types != null) && (files.length == titles.length) && (files.length == descriptions.length) && (files.length == types.length))
          {
            builder.items = new ArrayList(files.length);

            int count = files.length;

            // Example: three entries in each array give three items, in resource order.
            for (int i = 0; i < count; i++) {
              if (builder.state == Playlist.PlaylistExpander.ExpandState.CANCELLED)
              {
                // a cancelled expansion leaves the timestamp and state untouched
                break expand;
              }

              String file = files[i];

              // Each entry in the types array must be a name accepted by AudioItem.Type.valueOf.
              AudioItem.Type type = AudioItem.Type.valueOf(types[i]);

              AudioItem.Builder itemBuilder = new AudioItem.Builder();
              itemBuilder.uri = file;
              itemBuilder.title = titles[i];
              itemBuilder.description = descriptions[i];
              itemBuilder.type = type;

              AudioItem item = itemBuilder.build();
              builder.items.add(item);
            }
          }

          // Reached after the loop completes or when the arrays do not line up; only a cancelled
          // state skips these two assignments.
          builder.timestamp = System.currentTimeMillis();
          builder.state = Playlist.PlaylistExpander.ExpandState.DONE;
        }

        // Shuffle and repeat modes come from the saved preferences, so a rebuilt playlist keeps
        // the user's last choice.
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        // The id is the fully qualified name of this class, the same value expandPlaylist gives
        // its skeleton playlist.
        builder.playlistId = getClass().getName();

        this.playlist = builder.build();

        // The service is normally unbound at this point, so bindPlaylistAdapter only attaches the
        // list and restores its scroll; the autoplay step runs again from onServiceConnected.
        bindPlaylistAdapter();
      }
    }
    else
    {
      // Without saved state the expandable and refresh flags are recomputed; with saved state the
      // restored values are kept.
      if (savedInstanceState == null) {
        this.playlistExpandable = (this.needRefreshAction = Playlist.isExpandable(this));
      }

      // The options menu usually does not exist yet, so this only records that the spinner should
      // start once onCreateOptionsMenu runs.
      if (Audio378799_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // The volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // onDelayedAdLoad loads the banner into the same container again.
    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

    // The current rotation is stored in lastRotation, which is declared further down in the class.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      this.lastRotation = display.getRotation();
    }

    // -1 asks applyToolbarColors to derive the colors from the theme instead of from a supplied
    // value.
    applyToolbarColors(-1);
  }

  /**
   * Sets toolbarColor either from the argument or, for -1, from the toolbar theme's color passed
   * through AttributeResolver.toIconColor, then derives accentColor and tints every control. If
   * the theme attribute does not resolve and color is -1, toolbarColor keeps its previous value.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1) {
      int resId = AttributeResolver.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        int primary = AttributeResolver.resolveThemeColor(this, resId);
        this.toolbarColor = AttributeResolver.toIconColor(primary);
      }
    } else {
      this.toolbarColor = color;
    }

    // accentColor falls back to toolbarColor and is replaced only when the theme attribute
    // resolves to a resource.
    this.accentColor = this.toolbarColor;

    // The accent is the theme color dimmed against toolbarColor by
    // AttributeResolver.toDimmedColor.
    int resId = AttributeResolver.resolveResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      int accent = AttributeResolver.resolveThemeColor(this, resId);
      this.accentColor = AttributeResolver.toDimmedColor(accent, this.toolbarColor);
    }

    // SRC_IN keeps each icon's shape and alpha but replaces its pixels with the filter color.
    ImageView play = findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.toolbarColor);
    }
    TextView currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.toolbarColor);
    }
    ImageView prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    // The indicators start in accentColor; updateShuffleIndicator and updateRepeatIndicator switch
    // them to toolbarColor when their mode is active.
    ImageView shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(this.toolbarColor);
    }
  }

  /**
   * A swatch of -1 leaves the controls background unchanged; the toolbar color is passed on, where
   * -1 again means the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
  {
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;

      // The inflated controls root keeps the music_controls id and is read here as a LinearLayout,
      // so its layout's root must be a LinearLayout.
      LinearLayout playerControls = findViewById(R.id.music_controls);
      if (playerControls != null)
        playerControls.setBackgroundColor(this.swatchColor);
    }
    applyToolbarColors(toolbarColor);
  }

  /**
   * Example: "Audio" lowercased is "audio", so the key is "audio_event".
   */
  private static String eventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Delegates list taps to playTrack.
   */
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView's -1 for a row no longer in the adapter, are
    // ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    eventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * Selects the row in the activity's playlist, hands that playlist to the service starting from
   * position 0 with resume turned off, and sends the play action with TRACK_INDEX. Nothing is
   * played when the service is not yet connected or the adapter has no item at that position.
   */
  private void playTrack(int position)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    AudioPlaylistAdapter adapter = (AudioPlaylistAdapter)this.recyclerView.getAdapter();

    // A missing adapter, or an adapter without a playlist, yields null and stops the method here.
    AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
    // audioService can still be set while serviceBound is false, because onServiceDisconnected
    // clears only the flag; that case rebinds below.
    if ((item != null) && (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setResumePlayback(false);

      // The action string and target class both come from the service, so the intent reaches the
      // running service's own handler.
      Intent actionIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

      actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.TRACK_INDEX", position);
      startService(actionIntent);

      // Dropping the cached title view makes the next updatePlaybackUi reread the service's
      // now-playing text instead of keeping the old title.
      this.titleView = null;
      // When a rebind is needed, serviceBinding is set first so onStart does not bind a second
      // time while this one is in flight.
      if (!this.serviceBound) {
        this.serviceBinding = true;
        // After the bind completes, onServiceConnected refreshes the UI.
        bindService(actionIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Filled in onCreate from the default display's rotation.
   */
  private int lastRotation = -1;

  /**
   * A named file, so REPEAT_MODE and PLAYLIST_MODE live apart from the per-activity getPreferences
   * file that holds the list position.
   */
  private SharedPreferences getPrefs()
  {
    // A named file, so every activity opening "com.ralnofen.doalengkapharian.AudioActivity" in
    // private mode reads the same REPEAT_MODE and PLAYLIST_MODE values.
    return getSharedPreferences("com.ralnofen.doalengkapharian.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service and the activity's playlist, updates the indicator and
   * persists the mode name. A null or empty message, as the options menu passes, shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    // Both the service and the local playlist are updated because they may be separate Playlist
    // objects.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);

    // commit writes synchronously, so the next getRepeatMode call in this activity already sees
    // the new value.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());

        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0))
      showToast(toastMessage);
  }

  /**
   * Sets the mode on the activity's playlist and on the service's playlist, shuffling when SHUFFLE
   * is chosen, then updates the indicator and persists the mode name. A null or empty message
   * shows no toast.
   */
  private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage)
  {
    if (this.playlist != null) {
      this.playlist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    // Stays null while the service is unbound, in which case only the local playlist changes.
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.playlistMode = mode;

      if (mode == Playlist.PlaylistMode.SHUFFLE)
      {
        boolean copied = false;

        // reuse this activity's shuffle order when it fits the service playlist
        if ((this.playlist != null) && (this.playlist.shuffleOrder != null) && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (this.playlist.shuffleOrder.size() == servicePlaylist.items.size())))
        {
          // The copy is a new list, so later changes to one order do not affect the other.
          // Example: a local order of 10 entries and a service playlist of 10 items share the same
          // order; with 12 service items the service shuffles on its own.
          servicePlaylist.shuffleOrder = new ArrayList(this.playlist.shuffleOrder);

          copied = true;
        }

        // Runs when the local order is missing or its size differs from a non-empty service item
        // list.
        if (!copied) {
          servicePlaylist.shuffle();
        }
      }
    }

    // Updates the indicator whether or not any playlist was present.
    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());

        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0))
      showToast(toastMessage);
  }

  /**
   * Reads the persisted mode name with OFF as the default. Because a default is always passed, the
   * fallback chain below runs only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      // A stored name that is no longer a RepeatMode constant makes valueOf throw
      // IllegalArgumentException.
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    // Fallback order: the local playlist's mode, then the service's mode, then OFF.
    if (mode == null) {
      if (this.playlist != null)
        mode = this.playlist.repeatMode;
      else if (this.audioService != null)
        mode = this.audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key; an
   * unknown stored name makes valueOf throw.
   */
  private Playlist.PlaylistMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.PlaylistMode mode = null;
    if (prefs != null) {
      mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    }

    if (mode == null) {
      if (this.playlist != null)
        mode = this.playlist.playlistMode;
      else if (this.audioService != null)
        mode = this.audioService.getPlaylistMode();
      else
        mode = Playlist.PlaylistMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Binds the player service with the START action and the cache service, registers the three
   * in-process receivers, then refreshes the controls. Until the player connection arrives
   * audioService is null, so that first refresh shows the no-track state.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    // Read each time the activity becomes visible.
    this.playerType = PodcastPreferences.getPlayerType(this);

    // Both flags are tested so that a bind already in flight is not repeated; serviceBinding stays
    // set until onStop releases it.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;

      // PLAYER_TYPE 0 is sent with the START action; onClick's play action and the
      // download-and-play intent send the same value.
      Intent actionIntent = new Intent("com.ralnofen.doalengkapharian.audio.action.START", null, this, AudioService.class);

      actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.PLAYER_TYPE", 0);

      bindService(actionIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Only audioCacheBound is tested here, unlike the player bind above.
    if (!this.audioCacheBound) {
      this.audioCacheBinding = true;
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // The filter lists the five service broadcasts AudioServiceReceiver handles;
    // LocalBroadcastManager delivers them only within this process.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralnofen.doalengkapharian.broadcast.STATE_CHANGED");

      filter.addAction("com.ralnofen.doalengkapharian.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ralnofen.doalengkapharian.broadcast.POSITION_CHANGED");
      filter.addAction("com.ralnofen.doalengkapharian.broadcast.TRACK_CHANGED");
      filter.addAction("com.ralnofen.doalengkapharian.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.audioServiceReceiver = new AudioServiceReceiver();

      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    // Registered for RINGTONE_SET and ERROR, the outcomes of the service started by setRingtone.
    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralnofen.doalengkapharian.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralnofen.doalengkapharian.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.setRingtoneReceiver = new SetRingtoneReceiver();

      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    // Carries the outcomes of the LOAD, SAVE and EXPAND requests sent to
    // Audio378799_PlaylistManager.
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.playlistManagerReceiver = new PlaylistManagerReceiver();

      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // onServiceConnected calls updatePlaybackUi again once the service is available.
    updatePlaybackUi();
  }

  /**
   * Runs before onStart when returning from the stopped state. For expandable playlists it reacts
   * to the manager's last status: EXPANDED starts another expansion, SAVED reloads the file with a
   * one-day maximum age, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    // The ad manager's restart hook is called only for expandable playlists.
    if (this.playlistExpandable) {
      AdManager.onActivityRestarted();
      PlaylistStatus status = Audio378799_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Saves the list position and playback state on every pause.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    // savePlaybackState writes to the activity's own preferences, separate from the named file
    // used for the modes.
    savePlaybackState();

    // Reset here after onRetainCustomNonConfigurationInstance set it for a configuration change.
    this.retainingConfig = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Reverses onStart: saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache sync, releases both service bindings and all three receivers, and
   * drops view references.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // Skipping the save while the manager is busy avoids sending a second request that would
    // overlap the one in progress.
    if (this.playlistExpandable) {
      if (!Audio378799_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // cancel(true) also marks the task cancelled, so its loop stops early and onPostExecute leaves
    // the adapter alone.
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // A bind still in flight, or one whose service disconnected, is released too.
    if (this.serviceBound || this.serviceBinding) {
      unbindService(this.playerConnection);

      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioCacheBound || this.audioCacheBinding) {
      unbindService(this.cacheConnection);
      this.audioCacheBound = false;
      this.audioCacheBinding = false;
    }

    // Each receiver field is nulled after unregistering so onStart registers a fresh instance.
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);

      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);

      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);

      this.playlistManagerReceiver = null;
    }

    // A null seekBar makes progressUpdater return without reposting, which ends the one-second
    // refresh loop while the screen is stopped.
    this.titleView = null;
    this.seekBar = null;

    // Clears startProgressWhenReady as well, so a spinner request does not carry over to the next
    // menu creation.
    stopRefreshAnimation();
  }

  /**
   * Cancels any metadata fetch and drops the pending item and the service reference before the
   * framework tears the activity down; the bindings were already released in onStop.
   */
  @Override
  protected void onDestroy()
  {
    // Cancelling here matches the cancel listener of the progress dialog.
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }

    this.pendingItem = null;

    // The service was unbound in onStop, so only the reference is dropped.
    this.audioService = null;

    super.onDestroy();
  }

  /**
   * Flags that the activity is being recreated for a configuration change; onPause clears the flag
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the track-info dialog state, status text and refresh flags under the keys onCreate
   * reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    if (this.pendingItem != null) {
      // Written only when a fetch is pending, so onCreate reads null otherwise.
      savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is taken from the dialog only while it is showing; otherwise the
    // previously stored trackInfoScrollY is not written at all.
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();

        savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    // Null strings are stored as null and come back as null in onCreate.
    savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);

    savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    savedInstanceState.putString("StatusText", this.statusText);
  }

  /**
   * State is restored in onCreate instead, so this override only calls super.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Hands the manager an empty skeleton playlist carrying the source path, modes and id, then
   * starts the EXPAND action with the four array resource ids, the JSON file name and a save-after
   * flag. The finished playlist arrives through the PLAYLIST_EXPANDED broadcast.
   */
  private void expandPlaylist()
  {
    // The application context is used for this intent.
    Intent actionIntent = new Intent("com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio378799_PlaylistManager.class);

    // No items are set here; the manager fills them from the resource arrays named in the extras.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

    builder.sourcePath = "Audio378799/playlist_844609_450419_378799";

    builder.creationMode = Playlist.CreationMode.AUTOMATIC;
    builder.playlistMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();

    builder.playlistId = getClass().getName();

    // The skeleton is parked in the manager's static slot before the service starts, so the
    // expansion finds it when it begins.
    Playlist skeleton = builder.build();
    // Shares the manager's static slot with savePlaylist, which parks the current playlist there
    // before a save.
    Audio378799_PlaylistManager.setLoadedPlaylist(skeleton);

    // Resource ids are passed instead of the arrays themselves; they name the same four arrays
    // onCreate reads for the inline build.
    actionIntent.putExtra("com.ralnofen.doalengkapharian.PlaylistManager.extra.FILES_RES_ID", R.array.Audio378799_track_files);

    actionIntent.putExtra("com.ralnofen.doalengkapharian.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio378799_track_titles);

    actionIntent.putExtra("com.ralnofen.doalengkapharian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio378799_track_descriptions);

    actionIntent.putExtra("com.ralnofen.doalengkapharian.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio378799_track_types);

    actionIntent.putExtra("com.ralnofen.doalengkapharian.PlaylistManager.extra.FILENAME", "Audio378799_playlist.json");

    // With this flag the manager saves the expanded playlist itself, which is why the
    // PLAYLIST_EXPANDED handler does not call savePlaylist.
    actionIntent.putExtra("com.ralnofen.doalengkapharian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(actionIntent);

    // Stopped when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    startRefreshAnimation();
  }

  /**
   * Attaches the playlist to the list, restores the saved first visible row, and, once the service
   * is bound, starts either the launch-intent track or a pending play. A missing recycler view
   * returns before any of this.
   */
  private void bindPlaylistAdapter() {
    if (this.recyclerView == null) {
      return;
    }
    // The adapter is created once and afterwards only receives the new playlist, so list state
    // such as scroll is not reset on every reload.
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new AudioPlaylistAdapter(this, this, this, this.playlist));
    }
    else
    {
      AudioPlaylistAdapter adapter = (AudioPlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // The activity's own preferences; "listIndex" is written by savePlaybackState and defaults to
    // row 0.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int firstVisiblePosition = prefs.getInt("listIndex", 0);

      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(firstVisiblePosition);
      }
    }

    // With the service unbound nothing is started here; onServiceConnected repeats the same
    // autoplay steps.
    if ((this.playlist != null) && (this.audioService != null)) {
      // A launch-intent track takes precedence over a pending play.
      if (this.autoPlayTrack >= 0) {
        boolean matchesService = this.playlist.isSameAs(this.audioService.getPlaylist());

        // Playback starts only when the service is stopped, or paused on a different playlist.
        // Example: paused on this same playlist with autoPlayTrack 3, nothing starts and the
        // paused track is kept.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!matchesService)))
        {
          playTrack(this.autoPlayTrack);
        }
        // Cleared even when playback was not started, so a later rebind cannot replay the launch
        // request.
        this.autoPlayTrack = -1;
      } else {
        // With nothing pending the method returns here and playPending stays false.
        if (!this.playPending)
          return;
        boolean matchesService = this.playlist.isSameAs(this.audioService.getPlaylist());

        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!matchesService)))
        {
          playTrack(0);
        }
      }

      // Reached only when the service is bound and there was an autoplay or pending play to
      // consider.
      this.playPending = false;
    }
  }

  /**
   * Set from the binder in onServiceConnected and nulled in onDestroy; onServiceDisconnected does
   * not clear it.
   */
  private AudioService audioService;
  /**
   * audioCacheBound is set when the cache connection arrives and audioCacheBinding when
   * bindService is called; onStop clears both after unbinding.
   */
  private boolean audioCacheBound;
  private boolean audioCacheBinding;
  private AudioCacheService audioCacheService;
  /**
   * serviceBinding is set whenever bindService is called for the player, and serviceBound when the
   * connection arrives; onStop unbinds if either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * On connect it refreshes the controls, reconciles the activity's playlist with the service's,
   * runs any autoplay or pending play, and sets the indicators from the saved modes.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is cast to LocalServiceBinder, which requires the service to run in this
      // process and hand out that binder type.
      LocalServiceBinder binder = (LocalServiceBinder)service;
      Audio378799.this.audioService = (AudioService)binder.serviceReference.get();

      Audio378799.this.serviceBound = true;

      // Called before the playlist reconciliation below, so the controls first reflect whatever
      // the service is already playing.
      Audio378799.this.updatePlaybackUi();
      // A paused service on this playlist starts the blinking current time, matching the Paused
      // branch of AudioServiceReceiver.
      if ((Audio378799.this.audioService != null) && (Audio378799.this.isPlayingCurrentPlaylist())) {
        if (Audio378799.this.audioService.getState() == AudioService.State.Paused) {
          Audio378799.this.startProgressBlink();
        }
      }

      // Three cases: the service has no tracks and receives this playlist; the service holds the
      // same playlist and the activity adopts the service's instance; otherwise the service's
      // playlist is left as it is.
      if ((Audio378799.this.playlist != null) && (Audio378799.this.audioService != null)) {
        Playlist servicePlaylist = Audio378799.this.audioService.getPlaylist();
        // An empty service playlist is replaced without checking identity, starting at position 0
        // with resume off.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          Audio378799.this.audioService.setPlaylist(Audio378799.this.playlist);
          Audio378799.this.audioService.startPosition = 0;
          Audio378799.this.audioService.setResumePlayback(false);
        }
        else if (Audio378799.this.playlist.isSameAs(servicePlaylist))
        {
          // Adopting the service's instance means index changes made by the service show up in
          // this activity's list without copying.
          Audio378799.this.playlist = servicePlaylist;
          Audio378799.this.audioService.startPosition = 0;
          Audio378799.this.audioService.setResumePlayback(false);

          AudioPlaylistAdapter adapter = (AudioPlaylistAdapter)Audio378799.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Same order as bindPlaylistAdapter: a launch-intent track first, else a pending play of
        // track 0, but here without the stopped-or-paused check.
        if (Audio378799.this.autoPlayTrack >= 0) {
          Audio378799.this.playTrack(Audio378799.this.autoPlayTrack);
          Audio378799.this.autoPlayTrack = -1;

          Audio378799.this.playPending = false;
        } else if (Audio378799.this.playPending) {
          Audio378799.this.playTrack(0);
          Audio378799.this.playPending = false;
        }
      }

      // Read from preferences rather than from the service, so the indicators follow the persisted
      // choice.
      Playlist.PlaylistMode shuffleMode = Audio378799.this.getShuffleMode();
      Audio378799.this.updateShuffleIndicator(shuffleMode);

      Playlist.RepeatMode repeatMode = Audio378799.this.getRepeatMode();
      Audio378799.this.updateRepeatIndicator(repeatMode);
    }

    // Only serviceBound is cleared; audioService and serviceBinding remain, so playTrack rebinds
    // and onStop still unbinds.
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // With serviceBound false, the next playTrack calls bindService again instead of refreshing
      // the UI directly.
      Audio378799.this.serviceBound = false;
    }
  };

  /**
   * On connect it makes "audio_cache.dat" the cache service's current file, starts a
   * CacheSyncTask, then asks AudioCacheLoader to merge this activity's own cache file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // Same in-process binder cast as the player connection.
      LocalServiceBinder binder = (LocalServiceBinder)service;
      Audio378799.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();

      Audio378799.this.audioCacheBound = true;

      // Example: with a loaded map whose current file is "Audio378799_cache.dat", that map is
      // registered and saved under its own name, then "audio_cache.dat" is selected with false.
      // With no current file name, the new file is selected with true.
      AudioCacheService cacheService = Audio378799.this.audioCacheService;
      String newFile = "audio_cache.dat";

      if (newFile.length() > 0) {
        // When no map is loaded yet, the file is selected with false.
        if (cacheService.cacheMap != null) {
          if (!newFile.equals(cacheService.currentFile)) {
            if ((cacheService.currentFile == null) || (cacheService.currentFile.length() <= 0))
            {
              cacheService.selectFile(newFile, true);
            } else {
              AudioCacheService.registerMap(cacheService.currentFile, cacheService.cacheMap);

              cacheService.saveCache(cacheService.currentFile);

              cacheService.selectFile(newFile, false);
            }
          }
        } else {
          cacheService.selectFile(newFile, false);
        }
      }

      // The task keeps a reference to this activity in its activity field and reads the playlist
      // and both services from it on a background thread.
      Audio378799.this.cacheSyncTask = new CacheSyncTask();
      Audio378799.this.cacheSyncTask.activity = Audio378799.this;
      Audio378799.this.cacheSyncTask.execute();

      // The second file name is this activity's own cache file, the one merged below.
      cacheService = Audio378799.this.audioCacheService;
      newFile = "Audio378799_cache.dat";

      // Nothing is merged when the cache service has marked that file as not found.
      if ((newFile.length() <= 0) || (AudioCacheService.isMarkedNotFound(cacheService, newFile)))
      {
        return;
      }
      // Nothing is merged when the activity's file is already the current one.
      if (newFile.equals(cacheService.currentFile)) {
        return;
      }

      // merge this activity's own cache file into the shared one
      Intent actionIntent = new Intent(cacheService, AudioCacheLoader.class);
      actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.FILENAME", newFile);
      actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.MERGE_AND_DELETE", true);

      cacheService.startService(actionIntent);
    }

    // Clears the bound flag and the cache observer; audioCacheService itself is kept.
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Audio378799.this.audioCacheBound = false;
      Audio378799.this.cacheObserver = null;
    }
  };

  /**
   * Each run flips the current-time view between visible and invisible. Invisible keeps
   * the view's space, so the row does not shift while it blinks.
   */
  private BlinkController blinkController = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      // Example: progressVisible starts false, so the first run hides the time and sets it true;
      // the next run shows the time again.
      if (Audio378799.this.currentTimeView != null) {
        if (Audio378799.this.progressVisible) {
          Audio378799.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio378799.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio378799.this.progressVisible = !Audio378799.this.progressVisible;
      }
    }
  });

  /**
   * Moves the seek bar and current-time text to the service's position and reposts itself once a
   * second while the service is playing. The loop ends when playback stops, the service is gone or
   * seekBar has been nulled.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // onStop nulls seekBar, which is how the loop ends while the screen is stopped.
      if ((Audio378799.this.audioService != null) && (Audio378799.this.seekBar != null)) {
        int position = Audio378799.this.audioService.getCurrentPosition();

        // -1 means the service has no position; the time text then reads "0:00".
        if (position != -1) {
          Audio378799.this.seekBar.setProgress(position);
          Audio378799.this.setCurrentTime(TimeFormatter.format(position));
        } else {
          Audio378799.this.seekBar.setProgress(position);
          Audio378799.this.setCurrentTime("0:00");
        }

        // Each run reschedules itself through the seek bar's message queue only while playing.
        if (Audio378799.this.audioService.isPlaying()) {
          Audio378799.this.seekBar.postDelayed(Audio378799.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
        }
      }
    }
  };

  /**
   * Builds a track's menu: each entry's item id is the track position and its group id encodes the
   * action, which onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2 notification
   * sound, 3 alarm sound and 4 share.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (this.playlist == null) {
      return;
    }

    // An invalid position leaves the menu empty, without even a header.
    if (this.playlist.isValidIndex(position))
    {
      AudioItem item = this.playlist.getItem(position);

      // With no item at a valid position the generic title is used and the info entry is left out,
      // though the other entries are still added.
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires hasTelephony to return true.
      if ((this.ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Handles toolbar actions. Shuffle choices never set handled, so they also reach super; repeat
   * choices count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
    default:
      break;
    // Saves the list position first, then starts a fresh expansion, which shows the refresh
    // spinner.
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();

      eventKey();
      getActivityTitleForAnalytics();

      handled = true;
      break;
    // This item always answers with the no_current_track message.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

      handled = true;
      break;
    // setShuffleMode is given no message, so these menu choices show no toast.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
      break;
    // Repeat choices are applied only with a playlist loaded; without one they fall through to
    // super.
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }

      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }

      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }

      break;
    // Sends the service's own stop action when the service is connected.
    case R.id.stop:
      if (this.audioService != null) {
        Intent actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(actionIntent);
      }

      handled = true;
      break;
    // Builds the shared text from the service's now-playing text plus the uri of a remote track,
    // or, when the service has no track, from the activity's current item, falling back to the app
    // name.
    case R.id.share:
    {
      // Starts empty so the length checks below can tell whether any text was found.
      String text = "";
      // The no_track placeholder is never shared. Example: now-playing text "Song" on a remote
      // track gives listening_to formatted with "Song", then a space and the track's uri.
      if ((this.audioService != null) && (this.audioService.hasTrack())) {
        String trackTitle = this.audioService.getNowPlayingText();

        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, trackTitle);
        }

        AudioItem trackItem = this.audioService.getCurrentItem();
        // Only remote items contribute their uri.
        if ((trackItem != null) && (trackItem.isRemote())) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + trackItem.uri;
        }
      } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        // Used only when the service has no track and the activity's playlist has a current row.
        AudioItem currentItem = this.playlist.getCurrentItem();

        text = getNowPlayingText(currentItem);
      }

      // Nothing usable was found, so the app's name fills the listening_to text instead.
      if (text.length() == 0) {
        text = getString(R.string.listening_to, AppStrings.getAppName(this, this.appNameIndex));
      }

      // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, text);

      startActivity(sendIntent);

      handled = true;
      break;
    }
    }

    // super is consulted only for items not handled above.
    if ((!handled) && (super.onOptionsItemSelected(item)))
    {
      handled = true;
    }

    return handled;
  }

  /**
   * Returns true when no TelephonyManager is available. It returns false only for PHONE_TYPE_NONE.
   */
  private boolean hasTelephony()
  {
    // A null manager counts as having telephony, so the ringtone entry is still offered.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Takes RingtoneManager's ringtone, notification and alarm types. Menu code 3 must be mapped to
   * TYPE_ALARM before it reaches here, because any other value throws.
   */
  private String getRingtoneTypeName(int type)
  {
    // The IllegalArgumentException reaches the caller uncaught.
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Records the menu code and track as pending, then either asks for storage permission, through a
   * rationale dialog when the system asks for one, or sets the sound right away when permission is
   * already held.
   */
  private void setRingtoneWithPermission(int type, int position)
  {
    // Recorded first so the dialog listener, onRequestPermissionsResult and onActivityResult can
    // all continue the same request.
    this.permissionRequest = type;
    this.permissionTrack = position;

    // Any result other than PERMISSION_GRANTED starts a request.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When the system asks for a rationale, the request is deferred to the dialog's positive
      // button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Negative and any other button clear the pending request.
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Audio378799.this.permissionRequest = -1;
              Audio378799.this.permissionTrack = -1;

              break;
            case DialogInterface.BUTTON_POSITIVE:
              // The request code is the pending menu code, 1 to 3, which
              // onRequestPermissionsResult maps back to a ringtone type.
              ActivityCompat.requestPermissions(Audio378799.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio378799.this.permissionRequest);

              break;
            }
          }
        };
        // Dismissing the dialog without a button clears the pending request, just as the negative
        // button does.
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio378799.this.permissionRequest = -1;
            Audio378799.this.permissionTrack = -1;
          }
        };
        // Both buttons share the click listener; the cancel listener covers back and outside
        // touches.
        showPermissionDialog(getString(R.string.file_save_permission_request), listener, onCancel);
      }
      else
      {
        // Here the request code is the menu code passed in, the same value the dialog path uses.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }

    }
    else
    {
      // Menu code 3 maps to TYPE_ALARM. The two steps are told apart by the menu code, and
      // setRingtone takes RingtoneManager types.
      switch (type) {
      case 1:
        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      }
      // The pending pair is cleared once the sound has been requested.
      this.permissionRequest = -1;
      this.permissionTrack = -1;
    }
  }

  /**
   * The same listener is attached to both buttons; it tells them apart by the which argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Completes a storage permission request whose code is a menu code, using the recorded track
   * index, and clears the pending pair afterwards in every case, including other request codes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 match the menu codes used as request codes in setRingtoneWithPermission.
    switch (requestCode) {
    case 1:
      // An empty result array, as when the request is interrupted, counts as not granted.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(this.permissionTrack, RingtoneManager.TYPE_RINGTONE);
      }

      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(this.permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
      }

      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(this.permissionTrack, RingtoneManager.TYPE_ALARM);
      }

      break;
    // Any other request code goes to super.
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Cleared even when permission was denied, so a later grant does not replay this request.
    this.permissionRequest = -1;
    this.permissionTrack = -1;
  }

  /**
   * Records the pending menu code and track, then asks the user to allow changing system settings;
   * the positive button opens the system screen and onActivityResult continues the flow.
   */
  private void requestWriteSettingsPermission(int type, int position)
  {
    this.permissionRequest = type;
    this.permissionTrack = position;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          Audio378799.this.permissionRequest = -1;
          Audio378799.this.permissionTrack = -1;

          break;
        case DialogInterface.BUTTON_POSITIVE:
          // ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the user can let this app
          // modify system settings.
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

          // The package: uri scopes that screen to this app's package.
          intent.setData(Uri.parse("package:com.ralnofen.doalengkapharian"));

          // Request code 50 is the value onActivityResult checks when the user returns.
          Audio378799.this.startActivityForResult(intent, 50);
          break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio378799.this.permissionRequest = -1;
        Audio378799.this.permissionTrack = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request), listener, onCancel);
  }

  /**
   * Returns true below API 23; from API 23 it asks Settings.System.canWrite.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;

    // Settings.System.canWrite exists only from API level 23.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * Decodes a context item: the group id selects the action and the item id is the track position.
   * Every group handled here returns true, even when its preconditions fail and nothing happens.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    // -1 is not a track position, so those items go to super.
    if (id == -1) {
      return super.onContextItemSelected(item);
    }

    // Groups 11 to 19 use the same layout of group as action and item id as position, though
    // onCreateContextMenu here adds only 1 to 4 and 6.
    switch (item.getGroupId()) {
    // Stores the item and shows dialog 3; onPrepareDialog for that dialog then starts the metadata
    // fetch.
    case 6:
      if (this.playlist != null) {
        AudioItem trackItem = this.playlist.getItem(id);
        if (trackItem != null) {
          trackItem.type.isLiveStream();

          // onPrepareDialog reads the item from pendingItem.
          this.pendingItem = trackItem;
          showDialog(3);
        }
      }

      break;
    // Groups 14 and 15 both start the chosen track, like a tap on the row.
    case 14:
      playTrack(id);

      eventKey();
      getActivityTitleForAnalytics();
      break;
    case 15:
      playTrack(id);

      eventKey();
      getActivityTitleForAnalytics();
      break;
    // Pause, stop and restart act only when the service is playing this playlist and the chosen
    // track is its current one.
    case 16:
      if ((this.audioService != null) && (this.playlist != null)) {
        boolean validTarget = this.playlist.isSameAs(this.audioService.getPlaylist());

        // isSameAs is checked first so that index comparisons refer to the same list.
        if ((validTarget) && (this.playlist.isCurrentIndex(id))) {
          this.audioService.startPosition = 0;
          this.audioService.setResumePlayback(false);

          Intent actionIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(actionIntent);
        }
      }

      break;
    // Same condition as pause, sending the service's stop action instead.
    case 17:
      if ((this.audioService != null) && (this.playlist != null)) {
        boolean validTarget = this.playlist.isSameAs(this.audioService.getPlaylist());

        if ((validTarget) && (this.playlist.isCurrentIndex(id))) {
          this.audioService.startPosition = 0;
          this.audioService.setResumePlayback(false);

          Intent actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(actionIntent);
        }
      }

      break;
    // Restarts the track: the current track is sought to 0, any other track has its saved cache
    // progress reset to 0, and the list is refreshed either way.
    case 18:
      if ((this.audioService != null) && (this.playlist != null)) {
        boolean validTarget = this.playlist.isSameAs(this.audioService.getPlaylist());

        boolean updated = false;
        // When the track is not current, the cache service is still needed to reset its stored
        // progress.
        if ((validTarget) && (this.playlist.isCurrentIndex(id))) {
          this.audioService.startPosition = 0;
          this.audioService.setResumePlayback(false);
          this.audioService.seekTo(0);

          if (this.audioCacheService != null) {
            this.audioCacheService.setItemProgress(this.playlist.getItemUri(id), 0);
          }

          updated = true;
        }
        else if (this.audioCacheService != null) {
          // Only the stored progress for this uri changes; playback is not touched.
          this.audioCacheService.setItemProgress(this.playlist.getItemUri(id), 0);

          updated = true;
        }

        // A full refresh, because progress is shown per row.
        if (updated) {
          RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
          if (rvAdapter != null)
            rvAdapter.notifyDataSetChanged();
        }
      }
      break;
    // Cancels a download only when the cache reports the uri as QUEUED or DOWNLOADING.
    case 13:
      if ((this.playlist != null) && (this.audioCacheService != null)) {
        AudioItem trackItem = this.playlist.getItem(id);
        if (trackItem != null) {
          AudioCacheService cacheService = this.audioCacheService;
          String uri = trackItem.uri;

          // Needs a loaded cache map and a non-empty uri.
          if ((cacheService.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.Status status = cacheService.cacheMap.getStatus(uri);

            // Other statuses, such as already downloaded, are left alone.
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
              // The cancel request names the uri, the current time and the cache file it belongs
              // to, and is started from the cache service's application context.
              Intent actionIntent = new Intent("com.ralnofen.doalengkapharian.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);

              actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.FROM_URI", uri);

              actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.TIMESTAMP", System.currentTimeMillis());

              actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);

              cacheService.startService(actionIntent);
            }
          }
        }
      }

      break;
    // Downloads a track and plays it when the download finishes, provided the track is
    // downloadable and not a live stream.
    case 11:
      if (this.playlist != null) {
        AudioItem trackItem = this.playlist.getItem(id);
        // Live streams are never downloaded, even when marked downloadable.
        if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
          // A fresh request code per PendingIntent keeps two of them with the same action from
          // resolving to one, since PendingIntent matching ignores extras.
          int requestCode = RequestCodes.next();
          String title = trackItem.title;

          // The play intent carries the track index, player type, playlist id and manager action
          // prefix, so the service can find the playlist when the download completes.
          Intent startItem = new Intent("com.ralnofen.doalengkapharian.audio.action.PLAY", null, this, AudioService.class);

          startItem.putExtra("com.ralnofen.doalengkapharian.extra.TRACK_INDEX", id);
          startItem.putExtra("com.ralnofen.doalengkapharian.extra.PLAYER_TYPE", 0);
          if (this.playlist != null) {
            startItem.putExtra("com.ralnofen.doalengkapharian.extra.PLAYLIST_ID", this.playlist.id);
          }

          // getActionPrefix returns the prefix of the manager's actions, so the service can build
          // matching action names.
          startItem.putExtra("com.ralnofen.doalengkapharian.extra.PLAYLIST_MANAGER_PREFIX", Audio378799_PlaylistManager.getActionPrefix());

          if ((title != null) && (!title.isEmpty())) {
            startItem.putExtra("com.ralnofen.doalengkapharian.extra.TITLE", title);
          }

          // A load intent for the same JSON file is wrapped so the service can reload the playlist
          // if it no longer holds it.
          Intent loadIntent = Audio378799_PlaylistManager.createLoadIntent(this, "Audio378799_playlist.json");

          // Flags 0 on this PendingIntent.
          startItem.putExtra("com.ralnofen.doalengkapharian.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

          // Both PendingIntents target a Service and are created with flags 0.
          PendingIntent startIntent = PendingIntent.getService(this, requestCode, startItem, 0);
          if (startIntent != null) {
            // With the cache service bound the download is queued directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY true and the same PendingIntent starts the service.
            if (this.audioCacheService != null) {
              this.audioCacheService.enqueueDownload(trackItem.uri, false, true, startIntent);
            } else {
              // The unbound path starts AudioCacheService from the application context.
              Intent actionIntent = new Intent("com.ralnofen.doalengkapharian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.FROM_URI", trackItem.uri);

              actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.AUTOPLAY", true);

              actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.AUTOPLAY_INTENT", startIntent);

              startService(actionIntent);
            }

            eventKey();
            getActivityTitleForAnalytics();
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }

      break;
    // Downloads without playing; the unbound path sends AUTOPLAY false and no play intent.
    case 12:
      if (this.playlist != null) {
        AudioItem trackItem = this.playlist.getItem(id);
        if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
          // Same rules as group 11: downloadable and not a live stream.
          if (this.audioCacheService != null) {
            this.audioCacheService.queueDownload(trackItem.uri);
          } else {
            Intent actionIntent = new Intent("com.ralnofen.doalengkapharian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

            actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.FROM_URI", trackItem.uri);

            actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.AUTOPLAY", false);

            startService(actionIntent);
          }
        }
      }

      break;
    // Deletes a cached file, directly when bound or through a DELETE intent otherwise.
    case 19:
      if (this.playlist != null) {
        AudioItem trackItem = this.playlist.getItem(id);
        if (trackItem != null) {
          if (this.audioCacheService != null) {
            this.audioCacheService.deleteCached(trackItem.uri);
          } else {
            Intent actionIntent = new Intent("com.ralnofen.doalengkapharian.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

            actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.FROM_URI", trackItem.uri);

            startService(actionIntent);
          }
        }
      }

      break;
    // Groups 1 to 3 first need permission to change system settings, then storage permission; each
    // step can pause for user input and resumes from the recorded pair.
    case 1:
      if (this.ringtoneEnabled) {
        // canWriteSettings is true below API 23, so older devices go straight to the storage step.
        if (canWriteSettings())
          setRingtoneWithPermission(1, id);
        else {
          requestWriteSettingsPermission(1, id);
        }
      }

      break;
    case 2:
      if (this.notificationEnabled) {
        if (canWriteSettings())
          setRingtoneWithPermission(2, id);
        else {
          requestWriteSettingsPermission(2, id);
        }
      }

      break;
    case 3:
      if (this.alarmEnabled) {
        if (canWriteSettings())
          setRingtoneWithPermission(3, id);
        else {
          requestWriteSettingsPermission(3, id);
        }
      }

      break;
    // Shares one track's description instead of the now-playing text.
    case 4:
      if (this.shareEnabled) {
        Intent sendIntent = null;
        if (this.playlist != null) {
          AudioItem trackItem = this.playlist.getItem(id);
          if (trackItem != null) {
            String text = getNowPlayingText(trackItem);

            // Falls back to the app name when the track yields no text.
            if (text.length() == 0) {
              text = getString(R.string.listening_to, AppStrings.getAppName(this, this.appNameIndex));
            }

            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (sendIntent != null) {
          startActivity(sendIntent);
        }
      }

      break;
    case 5:
    case 7:
    case 8:
    case 9:
    case 10:
    // Groups 5 and 7 to 10 and any unknown group go to super.
    default:
      return super.onContextItemSelected(item);
    }

    // Only handled groups reach this line.
    return true;
  }

  /**
   * Builds managed dialogs: 2 shows track info and 3 is the progress spinner shown while metadata
   * loads. The framework keeps each created dialog until removeDialog, calling onPrepareDialog
   * before every show.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id) {
    // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
    // onSaveInstanceState can read its scroll position.
    case 2:
      LayoutInflater inflater = LayoutInflater.from(this);
      // Inflated without a parent because the AlertDialog supplies the container.
      this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title);

      // Both the OK button and cancelling clear showingTrackInfo, so the dialog is not reopened on
      // recreation.
      dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface d, int which) {
          Audio378799.this.showingTrackInfo = false;
        }
      })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface d) {
          Audio378799.this.showingTrackInfo = false;
        }
      })
        .create();

      break;
    // An indeterminate spinner; the fetch itself is started in onPrepareDialog.
    case 3:
      ProgressDialog progress = new ProgressDialog(this);

      String prompt = getString(R.string.getting_track_info);

      progress.setMessage(prompt);
      progress.setIndeterminate(true);
      // Cancelling the spinner stops the fetch and discards its item.
      progress.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface d) {
          // Runs only when a task is recorded; cancelling with no task leaves the managed dialog
          // in place.
          if (Audio378799.this.pendingTask != null) {
            Audio378799.this.pendingTask.cancel(true);
            Audio378799.this.pendingTask = null;
            Audio378799.this.pendingItem = null;

            // Removing the dialog makes the next showDialog(3) create a new spinner.
            Audio378799.this.removeDialog(3);
          }
        }
      });
      dialog = progress;

      break;
    // Unknown ids go to super.
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * For dialog 2 it fills each section from the trackInfo strings, hiding the heading, line and
   * text of every empty section. For dialog 3 it starts the metadata task that suits the pending
   * item, or removes the spinner when nothing is pending.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Dialog 2 is filled only while showingTrackInfo is true and the view exists.
    if (id == 2) {
      // With showingTrackInfo false the dialog is shown with whatever text it already holds.
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        TextView textView = this.trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {
          // An empty or null title shows the track_has_no_title string instead.
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
          {
            textView.setText(this.trackInfoTitle);
          } else {
            String none = getString(R.string.track_has_no_title);

            textView.setText(none);
          }
        }

        // Artist, album, year, stream info and description repeat one pattern: a non-empty value
        // shows heading, divider and text; an empty or null value sets all three to GONE.
        View label = this.trackInfoView.findViewById(R.id.artist_heading);
        View divider = this.trackInfoView.findViewById(R.id.artist_line);
        textView = this.trackInfoView.findViewById(R.id.artist_text);
        // showTrackInfo always sets the artist, album and year to "", so on that path these three
        // sections are hidden.
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (label != null) {
            label.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          // GONE removes the views from layout, so hidden sections take no space.
          if (label != null) {
            label.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        label = this.trackInfoView.findViewById(R.id.album_heading);
        divider = this.trackInfoView.findViewById(R.id.album_line);
        textView = this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (label != null) {
            label.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (label != null) {
            label.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        label = this.trackInfoView.findViewById(R.id.year_heading);
        divider = this.trackInfoView.findViewById(R.id.year_line);
        textView = this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (label != null) {
            label.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (label != null) {
            label.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        label = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (label != null) {
            label.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (label != null) {
            label.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // The description section is last, so returning after it skips nothing.
        label = this.trackInfoView.findViewById(R.id.description_heading);
        divider = this.trackInfoView.findViewById(R.id.description_line);
        textView = this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (label != null) {
            label.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll view is restored only when the description is shown.
            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            // restore the scroll position once the dialog is laid out
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio378799.this.trackInfoScrollY);
                }
              });
            // The return here ends the method without touching any later section.
            return;
          }
        }
        else
        {
          if (label != null) {
            label.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      // Dialog 3's setup starts from pendingItem, which onContextItemSelected or the restored
      // bundle supplied.
      final AudioItem item = this.pendingItem;

      if (item != null)
      {
        // Live streams use the stream metadata task; other items are read as an asset or as a
        // remote file.
        if (item.type.isLiveStream()) {
          // A uri equal to lastBadHtml skips the stream fetch and shows the info without metadata.
          if (hasNewTrackHtml(item.uri)) {
            this.pendingItem = item;

            MetadataTask.Callback shoutcastCallback = new MetadataTask.Callback()
            {
              @Override
              public void onMetadataReady(StreamMetadata metadata) {
                Audio378799.this.showTrackInfo(item, metadata);
              }
            };
            // The task calls showTrackInfo through the callback when metadata is ready.
            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcastCallback);
            this.pendingTask = shoutcastTask;

            shoutcastTask.execute(item.uri);
            return;
          }

          // StreamMetadata.none() makes showTrackInfo show the item's own title and no stream
          // details.
          showTrackInfo(item, StreamMetadata.none());
          return;
        }

        // pendingItem stays set while the task runs so a recreated activity can retry.
        this.pendingItem = item;

        MetadataTask.Callback metadataCallback = new MetadataTask.Callback()
        {
          @Override
          public void onMetadataReady(StreamMetadata metadata) {
            Audio378799.this.showTrackInfo(item, metadata);
          }
        };
        // Assets are opened here from the app's packaged asset files; any other item is fetched by
        // uri.
        if (item.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
          this.pendingTask = assetTask;

          try
          {
            String uri = item.uri;
            String folder = this.playlist.folder;

            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
            // gives "a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;

            // openFd throws IOException when the asset is missing or cannot be opened as a file
            // descriptor.
            assetTask.execute(getAssets().openFd(path));
            return;
          } catch (IOException e) {
            e.printStackTrace();

            // Cleared before posting so nothing treats the failed task as still running.
            this.pendingTask = null;
            this.pendingItem = null;

            // Posted, since this is called while the dialog is being prepared for display.
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Audio378799.this.showTrackInfo(item, StreamMetadata.none());
                }
              });
            }
            return;
          }
        }

        // Remote items are fetched by uri.
        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataCallback);
        this.pendingTask = remoteTask;

        remoteTask.execute(item.uri);
        return;
      }

      // Nothing pending, so the spinner is removed on a later turn of the message loop instead of
      // while it is being prepared.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run() {
            Audio378799.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Clears the pending fetch, then on the handler's thread removes the spinner, fills the
   * trackInfo strings from the item and any stream metadata, and shows dialog 2. Stream metadata
   * yields a combined title and a multi-line status block.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo)
  {
    // Cleared immediately, so the state is already settled if the activity saves its state before
    // the posted runnable runs.
    this.pendingTask = null;
    this.pendingItem = null;

    // Callbacks may arrive from a task thread, so the dialog work is posted to the handler.
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run() {
          // Dialog 3 is removed first so dialog 2 replaces the spinner.
          Audio378799.this.removeDialog(3);

          // none() is compared by reference; any other metadata object counts as real metadata.
          if ((trackInfo != null) && (trackInfo != StreamMetadata.none())) {
            String lineend = System.getProperty("line.separator");

            // Example: item title "Station" and song title "Song" give "Station", two line
            // separators, then "Song"; an empty song title leaves just "Station".
            if (trackInfo.getSongTitle().length() > 0) {
              Audio378799.this.trackInfoTitle = (item.title + lineend + lineend + trackInfo.getSongTitle());
            }
            else
            {
              Audio378799.this.trackInfoTitle = item.title;
            }

            // A non-zero status selects the online string and zero the offline one.
            String liveString = Audio378799.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            // Five lines: status, current and unique listeners, peak listeners, maximum listeners
            // and bitrate, each formatted from a string resource.
            Audio378799.this.trackInfoShoutcast = (liveString + lineend + Audio378799.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineend + Audio378799.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineend + Audio378799.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineend + Audio378799.this.getString(R.string.metadata_bitrate, trackInfo.bitrate));
          }
          else
          {
            Audio378799.this.trackInfoTitle = item.title;
            Audio378799.this.trackInfoShoutcast = "";
          }

          // These are always empty here, so their sections stay hidden.
          Audio378799.this.trackInfoArtist = "";
          Audio378799.this.trackInfoAlbum = "";
          Audio378799.this.trackInfoYear = "";
          Audio378799.this.trackInfoDescription = item.description;
          Audio378799.this.trackInfoScrollY = 0;
          // Set before showDialog so onPrepareDialog fills the view.
          Audio378799.this.showingTrackInfo = true;

          // Scroll position was reset to 0 just above, so a newly opened dialog starts at the top.
          Audio378799.this.showDialog(2);

          Audio378799.this.hasNewTrackHtml(item.uri);
        }
      });
  }

  /**
   * True when the uri is non-null and differs from lastBadHtml. Example: lastBadHtml equal to the
   * stream's uri returns false; a null lastBadHtml and a non-null uri return true.
   */
  private boolean hasNewTrackHtml(String htmlUrl)
  {
    return (htmlUrl != null) && (!htmlUrl.equals(this.lastBadHtml));
  }

  /**
   * Continues a ringtone request after the write-settings screen returns with request code 50. If
   * the permission is now held and a pair is pending, it moves on to the storage step; otherwise
   * the pending pair is cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The result code is not used; the method checks the permission itself.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both values must be set, since either may have been cleared by a dialog listener.
        if ((this.permissionRequest != -1) && (this.permissionTrack != -1)) {
          setRingtoneWithPermission(this.permissionRequest, this.permissionTrack);
        }
      } else {
        // Denied, so the pending request is dropped.
        this.permissionRequest = -1;
        this.permissionTrack = -1;
      }
    }
    // super runs for every request code.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * type is a RingtoneManager type. Requires mounted external storage, a playlist, a
   * valid index, an item that is not a live stream, and telephony for the ringtone type. The
   * outcome arrives as RINGTONE_SET or ERROR broadcasts.
   */
  private void setRingtone(int position, int type)
  {
    // Checked first, so with no mounted storage the toast names the type without any other check.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item = null;
        if (this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }

          // Notification and alarm sounds can still be set without telephony; only the ringtone
          // type is refused.
          if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
          // type.
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.ralnofen.doalengkapharian.SetRingtoneService.AUDIO_ITEM", item);
          ringtoneIntent.putExtra("com.ralnofen.doalengkapharian.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          ringtoneIntent.putExtra("com.ralnofen.doalengkapharian.SetRingtoneService.RINGTONE_TYPE", type);

          startService(ringtoneIntent);
          return;
        }

        // The position was invalid or had no item.
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    // getRingtoneTypeName throws for a type other than the three RingtoneManager ones.
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Builds the listening_to text for an item: the title with any artist, album and year in
   * parentheses, followed by the uri for remote items, or just the uri when the title is empty.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String text = "";

    if (item != null) {
      String title = item.title;

      // The parentheses appear only when at least one detail is present.
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; title
        // alone stays "Song".
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          String details = title + " (";

          // Details are joined with ", " in the order artist, album, year, skipping any that are
          // empty.
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }

          // The closing parenthesis ends the detail list.
          title = details + ")";
        }

        // Remote items add a space and the uri after the title.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        // Without a title the uri is used; a missing uri leaves the text empty.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }

    // The text is always wrapped by the listening_to format, even when empty.
    return getString(R.string.listening_to, text);
  }

  /**
   * Dispatches the controls by view id. Play and pause talk to the service; previous and next go
   * to the service when it is playing this playlist and otherwise only move the local selection;
   * the indicators cycle their modes with a toast.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null) {
      int id = v.getId();

      // Play hands the playlist to the service and plays its current index, or index 0 when there
      // is no playlist.
      if (id == R.id.play) {
        if (this.audioService != null) {
          // Unlike playTrack, resume playback is not turned off here, so the service's resume
          // setting is kept.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;

          Intent actionIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

          // Without a playlist the service is asked for track 0.
          int trackIndex = 0;
          if (this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          }

          actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.TRACK_INDEX", trackIndex);

          actionIntent.putExtra("com.ralnofen.doalengkapharian.extra.PLAYER_TYPE", 0);

          startService(actionIntent);

          eventKey();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (this.audioService != null) {
          Intent actionIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

          startService(actionIntent);
        }
      }
      else if (id == R.id.stop) {
        if (this.audioService != null) {
          Intent actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

          startService(actionIntent);
        }
      }
      else if (id == R.id.prev) {
        // isPlayingCurrentPlaylist guarantees audioService is non-null before it is used here.
        if (isPlayingCurrentPlaylist()) {
          Intent actionIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());

          startService(actionIntent);
        } else if (this.playlist != null) {
          // Only the local current row moves; the adapter refresh shows the new selection.
          this.playlist.previous();

          RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
          if (rvAdapter != null) {
            rvAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        // Same routing as previous, with MANUAL as the reason when moving locally.
        if (isPlayingCurrentPlaylist()) {
          Intent actionIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

          startService(actionIntent);
        } else if (this.playlist != null) {
          this.playlist.next(Playlist.ChangeReason.MANUAL);

          RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
          if (rvAdapter != null) {
            rvAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE using the persisted mode, not the playlist's
        // field.
        if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
          setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
        Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
      }
    }
  }

  /**
   * Shows the spinner in the refresh item when the menu exists; otherwise records the request for
   * onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    // The refresh item's action view is replaced by the indeterminate progress layout.
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);

      this.startProgressWhenReady = false;
    } else {
      // The request waits until onCreateOptionsMenu finds the refresh item.
      this.startProgressWhenReady = true;
    }
  }

  /**
   * Restores the refresh icon when the item exists and always clears the deferred request.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
    }
    // Cleared even without a menu item so a later menu creation does not start the spinner.
    this.startProgressWhenReady = false;
  }

  /**
   * The share item always shows as an action. The refresh item is kept only when
   * needRefreshAction is set, and is stored so the animation can be started and stopped later.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The share item follows shareMenuEnabled; the refresh item is kept only when
    // needRefreshAction is set.
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Always true in this class.
    if ((this.shareMenuEnabled)) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // A deferred spinner request is honored here, once refreshItem is known.
    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      // Clearing refreshItem makes later spinner calls only set the deferred flag.
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries that match the persisted shuffle and repeat modes each time the
    // menu is about to show.
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
      if (shuffleSubMenu != null) {
        // SEQUENTIAL checks the off entry; every other mode checks the on entry.
        MenuItem modeItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
      if (repeatSubMenu != null) {
        // OFF and any mode without its own entry check the repeat-off item.
        int modeId = R.id.repeat_mode_off;

        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
        case ONE_TRACK:
          modeId = R.id.repeat_mode_single;

          break;
        case ALL_TRACKS:
          modeId = R.id.repeat_mode_all;

          break;
        default:
          break;
        }

        MenuItem modeItem = repeatSubMenu.findItem(modeId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * True only when the service is connected, a playlist exists and the service holds the same
   * playlist by isSameAs. Most controls and the whole service receiver depend on this test.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Writes the first fully visible row, the playlist's player state and its current index to the
   * activity's own preferences. Nothing is written while the layout manager is missing.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null) {
      // Only a fully visible row counts, so a half-scrolled top row is skipped.
      int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example an empty list, and is stored as 0.
      if (firstVisiblePosition == -1) {
        firstVisiblePosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);

          // Player state and current track are written only when a playlist exists.
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());

            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          // commit writes before returning, which bindPlaylistAdapter relies on when it reads
          // listIndex soon after a refresh.
          editor.commit();
        }
      }
    }
  }

  /**
   * Asks the manager to load the JSON file; the answer arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent actionIntent = new Intent("com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.action.LOAD", null, this, Audio378799_PlaylistManager.class);

    actionIntent.putExtra("com.ralnofen.doalengkapharian.PlaylistManager.extra.FILENAME", "Audio378799_playlist.json");

    // The maximum age in milliseconds decides how old a saved file may be to count as loaded.
    actionIntent.putExtra("com.ralnofen.doalengkapharian.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(actionIntent);
  }

  /**
   * Parks the current playlist in the manager's static slot, then starts the SAVE action for the
   * JSON file.
   */
  private void savePlaylist() {
    Intent actionIntent = new Intent("com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.action.SAVE", null, this, Audio378799_PlaylistManager.class);

    actionIntent.putExtra("com.ralnofen.doalengkapharian.PlaylistManager.extra.FILENAME", "Audio378799_playlist.json");

    // Set before startService so the manager finds the playlist to write.
    Audio378799_PlaylistManager.setLoadedPlaylist(this.playlist);

    startService(actionIntent);
  }

  /**
   * Shows exactly one of play and pause: pause only when playing is true and the service holds
   * this playlist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // A service playing some other playlist still shows the play button here.
    boolean showPause = (playing) && (isPlayingCurrentPlaylist());

    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * SEQUENTIAL and any unknown mode show the shuffle icon in accentColor; SHUFFLE only recolors
   * the icon to toolbarColor and keeps its drawable.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode mode)
  {
    ImageButton indicator = findViewById(R.id.indicator_shuffle);
    if (indicator != null)
      switch (mode) {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

        indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        break;
      // No drawable is set in this case, so the icon already on the view is kept.
      case SHUFFLE:
        indicator.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        break;
      // Same as SEQUENTIAL.
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

        indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in toolbarColor, and
   * ALL_TRACKS the repeat icon in toolbarColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView indicator = findViewById(R.id.indicator_repeat);
    if (indicator != null)
      switch (mode) {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

        indicator.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        break;
      // The SRC_IN filter applied last is the one the view uses, so the icon ends up in
      // toolbarColor.
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        // The primary theme color is resolved here before the final filter is applied.
        int enabledTint = AttributeResolver.resolveColor(this, R.attr.colorPrimary);

        indicator.setColorFilter(enabledTint);

        indicator.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * Ignores null or empty messages and reuses one Toast.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      // Created lazily with an empty text; setText fills it before each show.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Looks the view up lazily and ignores the call when the layout has no such view.
   */
  private void setTotalTime(String time) {
    if (this.totalTimeView == null) {
      this.totalTimeView = findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null)
      this.totalTimeView.setText(time);
  }

  private void setCurrentTime(String time)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null)
      this.currentTimeView.setText(time);
  }

  /**
   * Records the text in statusText even when the view is missing, so it survives recreation.
   */
  private void setTrackTitle(String title)
  {
    // updatePlaybackUi and the receiver compare statusText with the no_track string to decide
    // whether to replace the title.
    this.statusText = title;

    if (this.titleView == null) {
      this.titleView = findViewById(R.id.track_title);
    }
    if (this.titleView != null)
      this.titleView.setText(title);
  }

  /**
   * Posts the blink runnable once after the controller's interval; the running flag prevents a
   * second post while one is active.
   */
  private void startProgressBlink()
  {
    if (this.blinkController != null) {
      BlinkController bc = this.blinkController;

      // Without this check each Paused broadcast would post another runnable.
      if (!bc.running) {
        bc.handler.postDelayed(bc.runnable, bc.interval);
        bc.running = true;
      }
    }
  }

  /**
   * Removes pending blink callbacks and leaves the time visible. It does nothing while
   * currentTimeView is still null.
   */
  private void stopProgressBlink()
  {
    if ((this.blinkController != null) && (this.currentTimeView != null)) {
      BlinkController bc = this.blinkController;

      // removeCallbacks drops every queued post of this runnable.
      bc.handler.removeCallbacks(bc.runnable);
      bc.running = false;

      // The time is forced visible so a stop during the hidden phase does not leave it blank.
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Hands the given playlist to the service, keeping the service's current track selected in it.
  private void syncServicePlaylist(Playlist playlist)
  {
    // With no service or no playlist nothing happens. When the service has no playlist, the given
    // one is handed over directly.
    if ((this.audioService != null) && (playlist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();

      // The index and player-state work below needs the service's own playlist.
      if (servicePlaylist != null) {
        // Playlist.verifyState is called before the comparison.
        Playlist.verifyState();

        // The comparison uses the activity's playlist field, which the callers here have just set
        // to the same object as the argument.
        Playlist current = this.playlist;
        boolean same = true;
        // Different objects count as the same when every listed field is equal.
        if (current != servicePlaylist) {
          // instanceof is true for any non-null value, so only a null playlist fails here.
          if (current instanceof Playlist) {
            Playlist other = current;
            if ((!Equality.equal(servicePlaylist.name, other.name)) || (!Equality.equal(servicePlaylist.id, other.id))
                || (!Equality.equal(servicePlaylist.source, other.source)) || (!Equality.equal(servicePlaylist.folder, other.folder))
                || (!Equality.equal(servicePlaylist.playlistMode, other.playlistMode)) || (!Equality.equal(servicePlaylist.creationMode, other.creationMode))
                || (!Equality.equal(servicePlaylist.repeatMode, other.repeatMode)) || (!Equality.equal(servicePlaylist.lastUpdated, other.lastUpdated))
                || (!Equality.equal(servicePlaylist.items, other.items)) || (!Equality.equal(servicePlaylist.shuffleOrder, other.shuffleOrder))) {
              same = false;
            }
          } else {
            same = false;
          }
        }

        // When they differ, the new playlist is handed over only if the service's playlist is
        // isSameAs it; otherwise the method returns and the service keeps its own.
        if (!same) {
          // Returning here skips the player-state copy and setPlaylist below.
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }

          // The search for the service's current track starts from the service playlist's own
          // index.
          int index = servicePlaylist.getCurrentIndex();
          found:
          {
            // The service's index is kept when it points at the item the service is playing;
            // otherwise the item is searched for in the new playlist.
            if ((index == -1) || (!AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
              AudioItem currentItem = this.audioService.getCurrentItem();
              if (currentItem != null) {
                exact:
                {
                  // First an exact equals match against the new playlist's items.
                  if ((playlist.items != null) && (currentItem != null)) {
                    int size = playlist.items.size();
                    for (index = 0; index < size; index++) {
                      if (currentItem.equals(playlist.items.get(index))) {
                        break exact;
                      }
                    }
                  }
                  // No exact match was found.
                  index = -1;
                }

                // Then a case-insensitive uri match. Example: the service plays "B.MP3" and item 2
                // has uri "b.mp3", so index 2 is selected.
                if (index == -1) {
                  String uri = currentItem.uri;
                  if ((playlist.items != null) && (uri != null)) {
                    int size = playlist.items.size();
                    for (index = 0; index < size; index++) {
                      // break found keeps the matching index and skips the final -1.
                      if (uri.equalsIgnoreCase(playlist.items.get(index).uri)) {
                        break found;
                      }
                    }
                    index = -1;
                  } else {
                    index = -1;
                  }
                }
              } else {
                index = -1;
              }
            }
          }

          // A -1 or out-of-range index leaves the new playlist's selection as it was.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }

        // Copies the service's player state so the list shows the same state.
        playlist.playerState = this.audioService.getState();
      }

      // Starts from position 0 of the selected track.
      this.audioService.setPlaylist(playlist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Refreshes every control from the service. Without a service on this playlist it resets the
   * bar, times and title; otherwise it shows position, duration and title, restarts progress
   * updates while playing and installs the seek listener.
   */
  private void updatePlaybackUi()
  {
    // Looked up on every call because onStop nulls the field.
    this.seekBar = findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      // The no-service and other-playlist states share one reset path.
      if ((this.audioService == null) || (!isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));

        stopProgressBlink();

        RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
        if (rvAdapter != null) {
          rvAdapter.notifyDataSetChanged();
        }
      } else {
        // The seek bar is enabled only when the service plays this playlist.
        this.seekBar.setEnabled(true);

        // Without a track the bar is simply reset to 0.
        if (this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());

          // The title is replaced only when the view has not been cached, nothing was recorded, or
          // the no_track placeholder is showing; otherwise broadcast-driven text is kept.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
          {
            String trackTitle = this.audioService.getNowPlayingText();

            setTrackTitle(trackTitle);
          }

          // -1 means the service has no position yet and is shown as "0:00".
          int position = this.audioService.getCurrentPosition();

          if (position != -1) {
            this.seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = this.audioService.getDuration();

          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          // Starts the one-second progressUpdater loop when playing.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
          }
        }
        else {
          this.seekBar.setProgress(0);
        }

        // Replaces the listener on every call; only the latest one stays attached.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while this playlist plays; the time text follows the
            // drag either way.
            if ((fromUser) && (Audio378799.this.audioService != null)) {
              if (Audio378799.this.isPlayingCurrentPlaylist()) {
                Audio378799.this.audioService.seekTo(progress);
              }
              Audio378799.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // The buttons are refreshed from the service's playing state last.
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
    }
  }

  /**
   * Updates the controls from the service's broadcasts, ignoring every broadcast while the service
   * is not playing this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Checked first, so a service playing another playlist never changes this screen.
      if (!Audio378799.this.isPlayingCurrentPlaylist()) {
        return;
      }

      // After any state change the list is refreshed so rows show the new state.
      if ("com.ralnofen.doalengkapharian.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.STATE");

        intent.getIntExtra("com.ralnofen.doalengkapharian.extra.PLAYER_TYPE", 0);

        // The STATE extra must hold the name of an AudioService.State constant; valueOf throws for
        // anything else.
        AudioService.State state = AudioService.State.valueOf(stateString);
        switch (state) {
        // A full UI refresh restarts progress updates, and the blink stops.
        case Playing:
          Audio378799.this.updatePlaybackUi();
          Audio378799.this.updatePlayPauseButtons(true);
          Audio378799.this.stopProgressBlink();

          break;
        // Paused keeps the position and starts the blinking time.
        case Paused:
          Audio378799.this.updatePlayPauseButtons(false);

          Audio378799.this.startProgressBlink();

          break;
        // Preparing shows the new title and the pause button and resets position to 0 before audio
        // starts.
        case Preparing:
          if (Audio378799.this.audioService != null) {
            String trackTitle = Audio378799.this.audioService.getNowPlayingText();

            Audio378799.this.setTrackTitle(trackTitle);
          }
          Audio378799.this.updatePlayPauseButtons(true);
          Audio378799.this.stopProgressBlink();
          if (Audio378799.this.seekBar != null)
            Audio378799.this.seekBar.setProgress(0);
          Audio378799.this.setCurrentTime("0:00");

          break;
        // Stopped resets position and buttons and blanks the title unless it already shows the
        // no_track text.
        case Stopped:
          if (Audio378799.this.seekBar == null) {
            Audio378799.this.seekBar = Audio378799.this.findViewById(R.id.seekbar);
          }

          if (Audio378799.this.seekBar != null)
            Audio378799.this.seekBar.setProgress(0);
          Audio378799.this.setCurrentTime("0:00");

          Audio378799.this.updatePlayPauseButtons(false);
          Audio378799.this.stopProgressBlink();
          // Blank instead of no_track, so updatePlaybackUi does not treat it as the placeholder.
          if ((Audio378799.this.statusText != null) && (!Audio378799.this.statusText.equals(Audio378799.this.getString(R.string.no_track)))) {
            Audio378799.this.setTrackTitle("");
          }

        }

        // Reached for every state, including states with no case above.
        RecyclerView.Adapter rvAdapter = Audio378799.this.recyclerView.getAdapter();
        if (rvAdapter != null)
          rvAdapter.notifyDataSetChanged();
      }
      else if ("com.ralnofen.doalengkapharian.broadcast.POSITION_CHANGED".equals(action))
      {
        // Follows seeks reported by the service.
        if (Audio378799.this.seekBar != null) {
          int seekPosition = intent.getIntExtra("com.ralnofen.doalengkapharian.extra.SEEK_POSITION", 0);

          Audio378799.this.seekBar.setProgress(seekPosition);
          Audio378799.this.setCurrentTime(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.ralnofen.doalengkapharian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // A missing or empty text shows no_track; while stopped, a real title already on screen is
        // blanked instead of replaced.
        String nowPlayingText = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.NOW_PLAYING_TEXT");

        // Both null and empty map to no_track.
        if (nowPlayingText == null)
          nowPlayingText = Audio378799.this.getString(R.string.no_track);
        else if (nowPlayingText.length() == 0) {
          nowPlayingText = Audio378799.this.getString(R.string.no_track);
        } else if ((Audio378799.this.audioService != null) && (Audio378799.this.audioService.getState() == AudioService.State.Stopped) && (Audio378799.this.statusText != null) && (!Audio378799.this.statusText.equals(Audio378799.this.getString(R.string.no_track))))
        {
          // Keeps a stopped player from showing stale now-playing text.
          nowPlayingText = "";
        }

        Audio378799.this.setTrackTitle(nowPlayingText);
      }
      else if (!"com.ralnofen.doalengkapharian.broadcast.TRACK_CHANGED".equals(action))
      {
        // TRACK_CHANGED is ignored; an ERROR with a message shows it in the title.
        if ("com.ralnofen.doalengkapharian.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.ERROR_MESSAGE");

          if (errorMessage != null)
            Audio378799.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * onReceive does nothing, so any broadcast delivered to it has no effect.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Registered in onStart for RINGTONE_SET and ERROR; both branches are empty, so the outcome has
   * no visible effect here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The action is read only to pick between the two empty branches.
      String action = intent.getAction();

      if ("com.ralnofen.doalengkapharian.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.ralnofen.doalengkapharian.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Takes the manager's results: a loaded or expanded playlist replaces the activity's, picks up
   * the saved modes and is synced with the service; a failed load starts an expansion; expansion
   * errors stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // After a load the playlist is also saved again, and playback UI and blinking are refreshed.
      if ("com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist is replaced, so it compares the service with the previous
        // local playlist. True when the service has no playlist or holds one isSameAs it.
        boolean isCurrent = (Audio378799.this.audioService != null) && ((Audio378799.this.audioService.getPlaylist() == null) || (Audio378799.this.audioService.getPlaylist().isSameAs(Audio378799.this.playlist)));

        // Read before the swap so the loaded playlist takes the persisted modes, not the ones
        // stored in the file.
        Playlist.RepeatMode repeatMode = Audio378799.this.getRepeatMode();
        Playlist.PlaylistMode shuffleMode = Audio378799.this.getShuffleMode();

        Playlist loadedPlaylist = Audio378799_PlaylistManager.getLoadedPlaylist();

        // A null slot leaves the current playlist and UI untouched.
        if (loadedPlaylist != null) {
          Audio378799.this.playlist = loadedPlaylist;
          Audio378799.this.playlist.repeatMode = repeatMode;
          Audio378799.this.playlist.playlistMode = shuffleMode;

          // syncServicePlaylist selects the service's current track in the new list before the
          // adapter is bound.
          Audio378799.this.syncServicePlaylist(Audio378799.this.playlist);

          Audio378799.this.bindPlaylistAdapter();

          Audio378799.this.updateShuffleIndicator(Audio378799.this.getShuffleMode());
          Audio378799.this.updateRepeatIndicator(Audio378799.this.getRepeatMode());

          // Writes the loaded playlist back with the current modes.
          Audio378799.this.savePlaylist();

          // The service keeps a playlist it was already playing unless isCurrent was true.
          if (isCurrent) {
            Audio378799.this.audioService.setPlaylist(Audio378799.this.playlist);
            Audio378799.this.audioService.startPosition = 0;
          }

          // Refreshed after the swap so the bar follows the new playlist.
          Audio378799.this.updatePlaybackUi();
          if ((Audio378799.this.audioService != null) && (Audio378799.this.isPlayingCurrentPlaylist()) && (Audio378799.this.audioService.getState() == AudioService.State.Paused))
          {
            Audio378799.this.startProgressBlink();
          }
        }
      }
      else if ("com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A load that produced no playlist falls back to a fresh expansion.
        Audio378799.this.expandPlaylist();
      }
      else if ("com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as PLAYLIST_LOADED, without saving, because the expansion was started with
        // SAVE_AFTER_EXPANDING.
        boolean isCurrent = (Audio378799.this.audioService != null) && ((Audio378799.this.audioService.getPlaylist() == null) || (Audio378799.this.audioService.getPlaylist().isSameAs(Audio378799.this.playlist)));

        Playlist.RepeatMode repeatMode = Audio378799.this.getRepeatMode();
        Playlist.PlaylistMode shuffleMode = Audio378799.this.getShuffleMode();

        Playlist loadedPlaylist = Audio378799_PlaylistManager.getLoadedPlaylist();

        if (loadedPlaylist != null) {
          Audio378799.this.playlist = loadedPlaylist;
          Audio378799.this.playlist.repeatMode = repeatMode;
          Audio378799.this.playlist.playlistMode = shuffleMode;

          Audio378799.this.syncServicePlaylist(Audio378799.this.playlist);

          Audio378799.this.bindPlaylistAdapter();

          Audio378799.this.updateShuffleIndicator(Audio378799.this.getShuffleMode());
          Audio378799.this.updateRepeatIndicator(Audio378799.this.getRepeatMode());

          // Hands the new playlist to the service only when it held the previous one or none.
          if (isCurrent) {
            Audio378799.this.audioService.setPlaylist(Audio378799.this.playlist);
            Audio378799.this.audioService.startPosition = 0;
          }
        }

        // The spinner stops whether or not a playlist was delivered.
        Audio378799.this.stopRefreshAnimation();
      }
      else if (!"com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // PLAYLIST_SAVED needs no action; ERROR is handled by its STATUS extra.
        if ("com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String statusString = intent.getStringExtra("com.ralnofen.doalengkapharian.PlaylistManager.extra.STATUS");

          if (statusString != null) {
            // The STATUS extra must name a PlaylistStatus constant.
            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            // Only expansion errors stop the spinner; load and save errors leave the UI as is.
            case ERROR_EXPANDING:
              Audio378799.this.stopRefreshAnimation();
            }
          }
        }
      }
    }
  }

  /**
   * Reconciles the cache records of each playlist item with the files on storage and with what the
   * service is playing, off the main thread, then refreshes the list if anything changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by the cache connection before execute; the task reads the playlist and both services
     * through it.
     */
    Audio378799 activity;

    CacheSyncTask()
    {
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Refreshes the adapter only when the background pass reported a change.
     */
    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so the cast holds.
      Boolean dirty = (Boolean)result;

      // A cancelled task, as when onStop cancels cacheSyncTask, does not touch the adapter.
      if ((!isCancelled()) && (dirty.booleanValue()) && (activity.recyclerView != null)) {
        // Runs on the main thread, where adapter changes are allowed.
        RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();
        if (rvAdapter != null) {
          rvAdapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * For each tracked item it clears the cached flag when the file is gone, turns DOWNLOADED into
     * cached or NONE, requeues queued downloads when online, and sets playing, streaming, paused
     * or stopped status from the service. Without the service only the file checks run.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean dirty = false;

      // Both must exist, or the pass does nothing and returns false.
      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
        boolean storageReadable = false;

        // Mounted or mounted read-only both let existing cache files be checked.
        String state = Environment.getExternalStorageState();

        // Any other storage state makes every cached file count as missing.
        if ((Environment.MEDIA_MOUNTED.equals(state)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)))
        {
          storageReadable = true;
        }

        // Read once for the whole pass.
        boolean canStartDownload = ConnectivityChecker.isAvailable();

        // Two loops follow: with the service bound, play status is also reconciled.
        if (activity.audioService != null) {
          // Computed once, so every item is judged against the same playlist identity.
          boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());

          // AudioItem.none() stands for the current item when the service is on another playlist,
          // so no row is treated as current.
          AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.none();
          int count = activity.playlist.size();

          // Checks isCancelled on every step so onStop's cancel ends the loop early.
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;

              // Uris are compared after AudioItem.normalizeUri and ignoring case; a null uri on
              // either side never matches.
              boolean isCurrentItem = (currentItem != null) && (item.uri != null) && (currentItem.uri != null) && (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));

              // Untracked uris skip the cache checks but can still get a play status below.
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                // Example: a cached item whose file was deleted, or whose storage is unmounted,
                // loses its cached flag and marks the pass dirty.
                if (cacheItem.cached) {
                  boolean validFile = false;

                  if (storageReadable) {
                    if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                    {
                      String path = activity.audioCacheService.getItemPath(uri);

                      File audioCacheFile = new File(path);

                      if (audioCacheFile.exists()) {
                        validFile = true;
                      }
                    }
                  }

                  // Only a missing file changes a cached item; an existing file changes nothing.
                  if (!validFile) {
                    activity.audioCacheService.setItemFlag(uri, false);

                    dirty = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  // A DOWNLOADED item is promoted to cached when its file exists and reset to NONE
                  // when it does not.
                  boolean validFile = false;

                  if (storageReadable) {
                    if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                    {
                      String path = activity.audioCacheService.getItemPath(uri);

                      File audioCacheFile = new File(path);

                      if (audioCacheFile.exists()) {
                        validFile = true;
                      }
                    }
                  }

                  // Either outcome changes the record.
                  if (validFile)
                  {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }

                  // Marked dirty in both branches.
                  dirty = true;
                }

                // The status read here predates the updates just made on this iteration.
                CacheItem.Status status = cacheItem.status;

                // Queued downloads are resent only with connectivity and only for downloadable,
                // non-live items.
                if ((status == CacheItem.Status.QUEUED) && (canStartDownload)) {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                  {
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                }
                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && ((!isCurrent) || (!isCurrentItem)))
                {
                  // A row still marked playing or streaming is stopped when it is no longer the
                  // service's current item.
                  activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);

                  dirty = true;
                }
              }

              // The current item's status follows the service: streaming or playing while playing,
              // paused while paused.
              if ((isCurrent) && (isCurrentItem)) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                  }

                  dirty = true;
                } else if (activity.audioService.isPaused()) {
                  // Paused is recorded only when the service reports isPaused.
                  activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);

                  dirty = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the service only the file checks run; play statuses are left as they are.
          int count = activity.playlist.size();

          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;

              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                if (cacheItem.cached) {
                  boolean validFile = false;

                  if (storageReadable) {
                    if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                    {
                      String path = activity.audioCacheService.getItemPath(uri);

                      File audioCacheFile = new File(path);

                      if (audioCacheFile.exists()) {
                        validFile = true;
                      }
                    }
                  }

                  if (!validFile) {
                    activity.audioCacheService.setItemFlag(uri, false);

                    dirty = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean validFile = false;

                  if (storageReadable) {
                    if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                    {
                      String path = activity.audioCacheService.getItemPath(uri);

                      File audioCacheFile = new File(path);

                      if (audioCacheFile.exists()) {
                        validFile = true;
                      }
                    }
                  }

                  if (validFile)
                  {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }

                  dirty = true;
                }
              }
            }
          }
        }
      }

      // Autoboxed to Boolean for onPostExecute.
      return dirty;
    }
  }
}
