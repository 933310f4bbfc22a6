/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand. A load reads a cached
 * file through Playlist.PlaylistFile and accepts it only if it is young enough. An expand builds a
 * new playlist from the loaded one plus string-array resources, and may save it. A save writes the
 * loaded playlist to a private file. The static loadedPlaylist is the hand-off between these steps
 * and to listeners, and every status change is also persisted so getStatus can report progress.
 */
package com.ralnofen.doalengkapharian;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Audio378799_PlaylistManager extends IntentService 
{
    /**
     * Broadcast action names are built from this prefix, which getActionPrefix exposes; the extra
     * keys below use a separate prefix.
     */
    private static final String ACTION_PREFIX = 
    		"com.ralnofen.doalengkapharian.Audio378799.PlaylistManager.";

    /**
     * Name of the private preferences file where setStatus stores the status under the key
     * "STATUS"; getStatus reads the same file from any ContextWrapper.
     */
    private static final String PREFERENCES_NAME = 
    		"com.ralnofen.doalengkapharian.Audio378799.PlaylistManager";

    private static final String ACTION_LOAD = 
    		ACTION_PREFIX + "action.LOAD";
    
    private static final String ACTION_EXPAND = 
    		ACTION_PREFIX + "action.EXPAND";
    
    private static final String ACTION_SAVE = 
    		ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = 
    		ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Sent by a load request after the playlist is stored in loadedPlaylist; carries the filename
     * and playlist id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_SAVED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Sent when a load finishes without a playlist; EXTRA_STATUS holds the reason loadPlaylist
     * recorded, such as STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Shared by failures and cancellations of all three actions; receivers tell them apart by
     * EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR = 
    		ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = 
    		"com.ralnofen.doalengkapharian.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_PLAYLIST_ID =
    		"com.ralnofen.doalengkapharian.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_FILES_RES_ID = 
    		"com.ralnofen.doalengkapharian.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = 
    		"com.ralnofen.doalengkapharian.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.ralnofen.doalengkapharian.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.ralnofen.doalengkapharian.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Maximum accepted age of the cached file; a value of 0 or less disables the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.ralnofen.doalengkapharian.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.ralnofen.doalengkapharian.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_STATUS =
    		"com.ralnofen.doalengkapharian.PlaylistManager.extra.STATUS";
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Assigned in onCreate, before any intent is handled, and used for every broadcast.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile; broadcastError copies its name into each error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and polled by the worker thread in
	 * onHandleIntent.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Most recent file being read or written; held in a field so onDestroy and a cancel request
	 * can mark it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFile cacheFile;
	/**
	 * Expander of the latest expand request, held so it can be cancelled from the main thread; the
	 * load branch also checks it for cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Static hand-off slot: load and expand store their result here, expand uses it as its
     * template and save writes it out. Broadcasts carry only ids, not the playlist object.
     */
    private static Playlist loadedPlaylist = null;
    
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    public Audio378799_PlaylistManager() 
    {
        // The name labels the IntentService worker thread.
        super("Audio378799_PlaylistManager");
    }

	public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() 
	{
		// Terminate any in-progress asynchronous client tasks
		// without notifying the (soon-to-be-dead) client
		if(status != PlaylistStatus.SAVING && cacheFile != null && 
		   (cacheFile.state == Playlist.PlaylistFile.FileState.READING || 
		    cacheFile.state == Playlist.PlaylistFile.FileState.WRITING)) {
			// Skipped while status is SAVING, so a write already under way is not marked
			// cancelled; only a file still READING or WRITING is flagged.
			cacheFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		// An expander that is PENDING or EXPANDING is cancelled; one that has finished is left as
		// it is.
		if(expander != null && 
		   (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || 
		    expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING)) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
		// Runs on the main thread before the intent is queued, which lets a cancel reach work
		// already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Terminate any in-progress asynchronous client tasks
				// without notifying the (soon-to-be-dead) client
				if(cacheFile != null) {
					cacheFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				// stopSelf ends the service and leads to onDestroy; the cancel intent is still
				// passed to super and queued, and onHandleIntent ignores it.
				stopSelf();
			}
		}
    	
        // IntentService queues the intent here for onHandleIntent, which handles queued intents
        // one at a time in arrival order.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
        	
            if (ACTION_LOAD.equals(action)) {
                // Recorded before reading so isLoadingOrExpanding reports true during the read.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeInMilliSecs = 
                		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                							DateUtils.DAY_IN_MILLIS);
                
                Playlist playlist = null;
                
                // A null or empty filename is rejected before any file access, with status
                // ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                	playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                // Playlist loading can be cancelled (e.g., by the user).
                // Check for cancellation and if so, fall through
                if(cancelled || 
                   (cacheFile != null && cacheFile.isCancelled()) || 
                   (expander != null && expander.isCancelled())) {
                	// Cancellation wins over the load result: a playlist that was read is not
                	// stored and loadedPlaylist is left unchanged.
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                if(playlist == null) {
                	// A separate action from BROADCAST_ERROR; the status stays as loadPlaylist
                	// left it, for example STALE when the file was older than the age limit.
                	Intent notLoadedIntent = new Intent();
                	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(notLoadedIntent);
                	return;
                }
                
            	if(playlist != null) {
                	// Notify listeners that the Playlist data is ready
                	Intent listeners = new Intent();
                	// Status is not changed on success; it stays FRESH as set in loadPlaylist.
                	listeners.setAction(BROADCAST_PLAYLIST_LOADED);
                	listeners.addCategory(Intent.CATEGORY_DEFAULT);
                	
                	// The playlist is not passed via the intent;
                	// listeners get it via the static variable
                	setLoadedPlaylist(playlist);
                	
                	listeners.putExtra(EXTRA_FILENAME, filename);
                	listeners.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	broadcastManager.sendBroadcast(listeners);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Set before the template check, so a missing template turns EXPANDING straight
            	// into ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Get the template if it exists
            	Playlist template = getLoadedPlaylist();
            	
            	// Expansion needs a playlist already stored by an earlier load or expand.
            	if(template == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	// The template id is reported in the expansion error broadcasts below.
            	String templateId = template.id;
            	
            	// Resource ids of the four string arrays that feed the expander; a missing extra
            	// yields 0.
            	final int filesResId = 
            			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	
            	final int titlesResId = 
            			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	
            	final int descsResId = 
            			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	
            	final int trackTypesResId =
            			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	
            	final String filename = 
            			intent.getStringExtra(EXTRA_FILENAME);
            	
            	// An empty filename means the expanded playlist
            	// is not saved after processing
            	final boolean saveAfterExpand = ("".equals(filename)) ? false : 
            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
            							   false);
            	
            	// Stays null when no Resources are available, which leads to ERROR_EXPANDING
            	// below.
            	Playlist expanded = null;
            	
            	// Playlist expansion can be cancelled (e.g., by the user).
                // Check for cancellation and if so, fall through
                if(cancelled) {
                	// A cancel that arrived before expansion started skips building entirely.
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, template.id);
                } else if(template != null) {
    				Resources resources = getResources();
                    if(resources != null) {
                		// Stored in the field before expanding so a cancel on the main thread can
                		// reach this expander while it runs.
                		expander = 
                				new Playlist.PlaylistExpander(template.id, 
                											  template.name);
                		
                		if(expander != null) {
                    		String[] filesArr = 
                    				resources.getStringArray(filesResId);

                    		String[] titlesArr = 
                    				resources.getStringArray(titlesResId);
                    		
                    		String[] descArr = 
                    				resources.getStringArray(descsResId);
                    		
                    		String[] trackTypesArr =
                    				resources.getStringArray(trackTypesResId);

                    		// Description, source, category and flags are copied from the
                    		// template; only id and name go through the constructor.
                    		expander.description = template.description;
                        	expander.source = template.source;
                        	expander.category = template.category;
                        	expander.flags = template.flags;
                        	
                        	// The four arrays are handed to expand and build turns the result into
                        	// the new Playlist; a cancel during expand is caught by the
                        	// isCancelled check below.
                        	expanded = 
                        			expander.expand(filesArr, 
                        					   titlesArr,
                        					   descArr, 
                        					   trackTypesArr).build();
                		}
                    }
            	}
            	
            	// Playlist expansion can be cancelled (e.g., by the user).
                // Check for cancellation and if so, fall through
                if(expander != null && expander.isCancelled()) {
                	// Checked after expanding, so even a completed playlist is dropped if a cancel
                	// arrived meanwhile.
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, templateId);
                	return;
                }
            	
                if(expanded != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	
                	// AudioService is told about the new playlist before listeners are notified.
                	AudioService.onPlaylistExpanded(expanded);
                	
                	// Notify listeners that the Playlist data are ready.
                	// We do NOT include the entire playlist object within
                	// the intent.
            		if(expanded != null) {
	                	Intent listeners = new Intent();
	                	listeners.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                	listeners.addCategory(Intent.CATEGORY_DEFAULT);
	                	// The expanded playlist replaces the template in the shared slot, so a
	                	// later SAVE request writes it out.
	                	setLoadedPlaylist(expanded);
	                	listeners.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                	broadcastManager.sendBroadcast(listeners);
            		}
            		
            		// If requested, save the expanded playlist
                	// to the given file
                	if(saveAfterExpand) {
                		// savePlaylist switches status to SAVING and sends its own saved or error
                		// broadcast.
                		savePlaylist(expanded, filename);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, templateId);
                }
            	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Get the playlist if it exists
            	Playlist playlist = getLoadedPlaylist();
            	
            	final String filename = 
            			intent.getStringExtra(EXTRA_FILENAME);
                
            	// savePlaylist answers a null playlist or a null or empty filename with
            	// ERROR_SAVING.
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// Cancellations are handled in onStartCommand.
            }
        }
    }

    /**
     * Reads filename into a new PlaylistFile and returns a Playlist only when the read succeeded
     * and the file is within maxAgeInMilliSecs, also calling AudioService.onPlaylistLoaded; on
     * other outcomes it returns null, recording STALE, NOT_FOUND or ERROR_LOADING where they
     * apply.
     */
    private Playlist loadPlaylist(final String filename, 
			   					  final long maxAgeInMilliSecs) 
	{
    	Playlist playlist = null;
    	
		// Stored in the field before reading so a cancel request or onDestroy can flag it while
		// read is in progress.
		cacheFile = new Playlist.PlaylistFile();
		
		if(cacheFile != null) {
			try {
				// Taken before the read, so the read's own duration does not count toward the
				// file's age.
				long currentMilliSecs = System.currentTimeMillis();
				
				cacheFile.read(this, filename);
				
				if(!cacheFile.isCancelled() && 
				   cacheFile.state != Playlist.PlaylistFile.FileState.ERROR) {
					// Reconstruct the Playlist from the file's data,
					// but only if it doesn't exceed the age requested
					// by the caller.  (If the caller, requests a maximum 
					// age <= 0, just load it regardless of age.)
					long ageInMilliSecs = 
							currentMilliSecs - cacheFile.timestamp;
					
					// Example: a limit of 86,400,000 ms and a timestamp 7,200,000 ms before now
					// give age 7,200,000, which passes; a timestamp later than now gives a
					// negative age and STALE unless the limit is 0 or less.
					if(maxAgeInMilliSecs <= 0 || 
					   (ageInMilliSecs >= 0 && 
					    ageInMilliSecs <= maxAgeInMilliSecs)) {
						playlist = new Playlist(cacheFile, this);
						
						// Signal to the client that no refresh is needed
						setStatus(PlaylistStatus.FRESH);
						
                    	AudioService.onPlaylistLoaded(playlist);
					} else {
						// Signal to the client that the file is stale, 
						// and must be refreshed or rejected
						setStatus(PlaylistStatus.STALE);
					}
				} else if (cacheFile.state == Playlist.PlaylistFile.FileState.ERROR) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other read failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
    
    /**
     * Writes playlist to the app-private file filename through a new PlaylistFile and then
     * broadcasts BROADCAST_PLAYLIST_SAVED; any IOException, a null playlist or a null or empty
     * filename ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
    	if(playlist != null && 
    	   filename != null && 
    	   !"".equals(filename)) {
        	// Set here as well as by the SAVE branch because the expand branch calls this with
        	// status EXPANDED; SAVING is what keeps onDestroy from cancelling the write.
        	setStatus(PlaylistStatus.SAVING);
        	
    		// Replaces cacheFile, so a later cancel request or onDestroy inspects this file rather
    		// than one from an earlier load.
    		cacheFile = new Playlist.PlaylistFile(playlist);
    		
    		if(cacheFile == null) {
            	return;
    		}
    		
    		try {
        		// Write the PlaylistFile to storage
    			cacheFile.state = Playlist.PlaylistFile.FileState.WRITING;
        		DataOutputStream outputStream = null;
		    	try {
		    		// MODE_PRIVATE replaces any existing file of that name; the stream is
		    		// buffered, so bytes may reach storage only at flush or close.
		    		outputStream = 
		    				new DataOutputStream(
		    						new BufferedOutputStream(
		    								openFileOutput(filename, 
		    											   Context.MODE_PRIVATE)));
	            	cacheFile.write(outputStream);
	            	cacheFile.state = Playlist.PlaylistFile.FileState.WRITTEN;
				} catch (IOException e) {
					// The state records the failure before the exception is rethrown to the outer
					// catch.
					cacheFile.state = Playlist.PlaylistFile.FileState.ERROR;
					throw e;
				} finally {
	            	// The stream is flushed and closed on both success and failure, so buffered
	            	// bytes are written and the file handle is released, even when the flush
	            	// fails. A flush or close failure reaches the outer catch.
	            	if(outputStream != null) {
	            		try {
							outputStream.flush();
						} catch (IOException e) {
							throw e;
						} finally {
							outputStream.close();
						}
	            	}
				}
					
        		// Reached only after write, flush and close all succeed.
        		setStatus(PlaylistStatus.SAVED);

            	Intent listeners = new Intent();
            	listeners.setAction(BROADCAST_PLAYLIST_SAVED);
            	listeners.addCategory(Intent.CATEGORY_DEFAULT);
            	listeners.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(listeners);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}
    
    /**
     * Updates the in-memory status and persists its name under "STATUS"; commit blocks until the
     * preferences are written, and every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences preferences = 
    			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	
    	if(preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if(editor != null) {
    			editor.putString("STATUS", status.name());
        		// Commit the edits!
        		editor.commit();
    		}
    	}
    }
    
    /**
     * Returns UNKNOWN when nothing was stored; since the value lives in preferences, it gives the
     * last status recorded even after this service has stopped. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences preferences = 
    			context.getSharedPreferences(PREFERENCES_NAME,
    										 MODE_PRIVATE);
    	
    	if(preferences != null && preferences.contains("STATUS")) {
    		status = 
    			PlaylistStatus.valueOf(
    				preferences.getString("STATUS", 
    									  PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Example: a persisted LOADING or EXPANDING gives true; FRESH or STALE gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	
    	return (status == PlaylistStatus.LOADING || 
    			status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	
    	return (status == PlaylistStatus.SAVING || 
    			status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Convenience method for creating an Intent to load a Playlist from a
     * file.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// The explicit action and component make the request reach this service and take the load
    	// branch of onHandleIntent.
    	Intent serviceIntent = new Intent(ACTION_LOAD, 
    									  null, 
    									  context, 
    									  Audio378799_PlaylistManager.class);

    	// No cache age enforcement
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
							   0L);
		
    	return serviceIntent;
    }
    
    /**
     * Sends BROADCAST_ERROR with the current status name; filename and playlistId are added only
     * when non-null, so receivers must allow either to be absent, as expand errors pass a null
     * filename.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent listeners = new Intent();
		listeners.setAction(BROADCAST_ERROR);
		listeners.addCategory(Intent.CATEGORY_DEFAULT);
		listeners.putExtra(EXTRA_STATUS, status.name());
		
    	if(filename != null) {
    		listeners.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if(playlistId != null) {
        	listeners.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(listeners);
    }
}
