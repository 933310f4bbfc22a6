/*
 * Loads an AudioCacheMap from a named file on the IntentService worker thread and reports the
 * outcome by local broadcast. On success the map goes to AudioCacheService.registerMap before
 * BROADCAST_LOADED is sent; cancellation, a missing file and other failures send CANCELLED,
 * FILE_NOT_FOUND or ERROR instead. A CancelToken made per request is shared with the main thread,
 * where onStartCommand and onDestroy can cancel it. Each broadcast carries the request's extras.
 */
package com.ralnofen.doalengkapharian;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads an audio cache map on a separate
 * handler thread.
 */
public class AudioCacheLoader extends IntentService 
{
    private static final String ACTION_PREFIX = 
    		"com.ralnofen.doalengkapharian.AudioCacheLoader.";
    
    private static final String ACTION_CANCEL = 
    		ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_LOADED = 
    		ACTION_PREFIX + "broadcast.LOADED";
    
    private static final String BROADCAST_FILE_NOT_FOUND = 
    		ACTION_PREFIX + "broadcast.FILE_NOT_FOUND";
    
    private static final String BROADCAST_CANCELLED = 
    		ACTION_PREFIX + "broadcast.CANCELLED";
    
    private static final String BROADCAST_ERROR = 
    		ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Public key under which callers pass the file to load; it comes back in the broadcasts with
     * the copied extras.
     */
    public static final String EXTRA_FILENAME = 
    		"com.ralnofen.doalengkapharian.extra.FILENAME";
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Created per request on the worker thread and cancelled from the main thread, hence volatile.
	 */
	private volatile CancelToken cancelToken;
    
    public AudioCacheLoader() 
    {
        super("AudioCacheLoader");
    }

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	public void onCreate()
	{
    	super.onCreate();
    	
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
    
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	public void onDestroy()
	{
		// Cancel the Loader if still running...
		if(cancelToken != null) {
			// A load still running sees the cancelled token through cacheMap.load and the
			// isCancelled check.
			cancelToken.cancel();
			cancelToken = null;
		}
		
		super.onDestroy();
	}
    
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, 
							  int flags, 
							  int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			
			// Checked on the main thread, ahead of the queue, so a load already running can be
			// cancelled.
			if (action != null && action.equals(ACTION_CANCEL)) {
				if(cancelToken != null) {
					cancelToken.cancel();
				}

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
    
    /* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel was handled in onStartCommand; its queued copy has nothing to load.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
    	// Missing extras or an empty name skip loading and fall through to BROADCAST_ERROR.
    	String filename = intent.getStringExtra(EXTRA_FILENAME);
    	
		if(filename != null && filename.length() > 0) {
	    	// A new token per request, so a cancel of an earlier request does not carry over.
	    	cancelToken = new CancelFlag();

			try {
				AudioCacheMap cacheMap = new AudioCacheMap();
				
				// The token is passed in so load can observe a cancel; its state is checked again
				// afterwards.
				cacheMap.load(this, filename, cancelToken);
				
				if(cancelToken.isCancelled()) {
					// Cancelled..try to notify listeners if possible
			    	Intent listeners = new Intent();
			    	listeners.setAction(BROADCAST_CANCELLED);
			    	listeners.addCategory(Intent.CATEGORY_DEFAULT);
			    	
			    	if(intent != null) {
			    		// Extras are non-null here because the filename was read from them.
			    		listeners.putExtras(intent.getExtras());
			    	}
			    	listeners.putExtra(EXTRA_FILENAME, filename);
			    	broadcastManager.sendBroadcast(listeners);
			    	return;
				} else {
					// This map can now be registered by the Service
					AudioCacheService.registerMap(filename, cacheMap);
					
					// Notify listeners that the cache map is ready
			    	Intent listeners = new Intent();
			    	listeners.setAction(BROADCAST_LOADED);
			    	listeners.addCategory(Intent.CATEGORY_DEFAULT);
			    	if(intent != null) {
			    		listeners.putExtras(intent.getExtras());
			    	}
			    	broadcastManager.sendBroadcast(listeners);
			    	return;
				}
			} catch (FileNotFoundException e) {
		    	Intent listeners = new Intent();
		    	listeners.setAction(BROADCAST_FILE_NOT_FOUND);
		    	listeners.addCategory(Intent.CATEGORY_DEFAULT);
		    	if(intent != null) {
		    		listeners.putExtras(intent.getExtras());
		    	}
		    	broadcastManager.sendBroadcast(listeners);
		    	return;
			} catch (IOException e) {
				// Other I/O failures fall through to the error broadcast below.
				e.printStackTrace();
			}
		}
		
		// No filename was given, or an I/O error occurred
    	Intent listeners = new Intent();
    	listeners.setAction(BROADCAST_ERROR);
    	listeners.addCategory(Intent.CATEGORY_DEFAULT);
    	// Guarded because this path is also reached when the intent had no extras at all.
    	if(intent!= null && intent.getExtras() != null){		listeners.putExtras(intent.getExtras());	}
    	broadcastManager.sendBroadcast(listeners);
	}

}
