/*
 * Runs playlist work on the IntentService worker thread. onHandleIntent dispatches a load, expand
 * or save action, and each one stores a PlaylistStatus in private shared preferences through
 * updateStatus before reporting the outcome as a local broadcast. A load or expand puts its result
 * in the static lastPlaylist, which the expand and save actions then use as input, so neither has
 * anything to work on until a playlist has been loaded or set. Cancel intents are caught in
 * onStartCommand on the main thread, which sets the cancelled flag and cancels the current loader
 * or expander while the worker is still busy. Static readers let other components check the stored
 * status without a reference to the service.
 */
package com.mivorio.dev241078.app226377;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistStatus;

// Loads, expands and saves playlists in the background.
// Sends a local broadcast when a load, expand or save operation ends.
public class Radio234618_PlaylistManager extends IntentService 
{
	// Broadcast action prefix:
	private static final String serviceActionPrefix = "com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.";

	// Name of the preferences that hold the status:
	private static final String preferencesName = "com.mivorio.dev241078.app226377.Radio234618.PlaylistManager";

	// action:
	private static final String loadAction = serviceActionPrefix + "action.LOAD";
	/**
	 * These action strings are matched in onHandleIntent and onStartCommand; buildLoadIntent is
	 * the only builder in this class.
	 */
	private static final String expandAction = serviceActionPrefix + "action.EXPAND";
	private static final String saveAction = serviceActionPrefix + "action.SAVE";
	private static final String cancelAction = serviceActionPrefix + "action.CANCEL";

	// Broadcast actions:
	private static final String loadedBroadcast = serviceActionPrefix + "broadcast.PLAYLIST_LOADED";
	/**
	 * Each broadcast goes through LocalBroadcastManager, so only receivers registered in the same
	 * process get it.
	 */
	private static final String notLoadedBroadcast = serviceActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String expandedBroadcast = serviceActionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String savedBroadcast = serviceActionPrefix + "broadcast.PLAYLIST_SAVED";
	/**
	 * Cancelled and failed operations share this action, and receivers tell them apart by the
	 * status name in statusExtra.
	 */
	private static final String errorBroadcast = serviceActionPrefix + "broadcast.ERROR";

	// Extra data item ids:
	private static final String extraPrefix = "com.mivorio.dev241078.app226377.PlaylistManager.";
	
	/**
	 * Extra keys use extraPrefix, which differs from serviceActionPrefix, so they cannot be built
	 * from getActionPrefix().
	 */
	private static final String statusExtra = extraPrefix + "extra.STATUS"; // See PlaylistStatus:
	private static final String filesResIdExtra = extraPrefix + "extra.FILES_RES_ID";
	private static final String titlesResIdExtra = extraPrefix + "extra.TITLES_RES_ID";
	private static final String descriptionsResIdExtra = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String trackTypesResIdExtra = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * A value of zero or less means any age is accepted in loadPlaylist; when the extra is absent,
	 * onHandleIntent defaults to one day (86400000 ms).
	 */
	private static final String maxAgeMilliSecsExtra = extraPrefix + "extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when fileNameExtra is empty; otherwise the expanded list is saved under that file
	 * name.
	 */
	private static final String saveAfterExpandingExtra = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String fileNameExtra = extraPrefix + "extra.FILENAME";
	private static final String playlistIdExtra = extraPrefix + "extra.PLAYLIST_ID";
	
	// Broadcast action prefix:
	public static String getActionPrefix() { return serviceActionPrefix; }
	
	// Intent builders:

	static Intent buildLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(loadAction, null, context, Radio234618_PlaylistManager.class);
		intent.putExtra(fileNameExtra, fileName);
		// A max age of 0L makes loadPlaylist accept the stored playlist whatever its timestamp, so
		// a load started from this builder never ends in STALE.
		intent.putExtra(maxAgeMilliSecsExtra, 0L);
		return intent;
	}


    // Instance members:

    private static Playlist lastPlaylist = null;

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so every broadcast path can use
     * it.
     */
    private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and save, and read on the main thread by onDestroy and onStartCommand
     * to cancel the operation in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created only by an expand, but it stays referenced afterwards, so its isCancelled result is
     * also checked after a later load.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and kept for the life of this service instance.
     */
    private volatile boolean cancelled;

	// Status storage:

	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		// Returns UNKNOWN when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(preferencesName, MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS"))
    	{
    		String sStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(sStatus);
    	}
    	return status;
	}

	/**
	 * Keeps the field and the preference in step, so broadcasts, which read this.status, and the
	 * static readers see the same value.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		// Save status:
		this.status = status;
		SharedPreferences settings = getSharedPreferences(preferencesName, MODE_PRIVATE);
		if (settings != null)
    	{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus called right after updateStatus
				// returns already sees the new value.
				editor.commit();
			}
    	}
	}


    // Constructor:
    
	public Radio234618_PlaylistManager() 
    {
        // Names the worker thread, on which intents are handled one at a time in arrival order.
        super("Radio234618_PlaylistManager");
    }

    // Publicly available current playlist:

    static Playlist getLastPlaylist() { return lastPlaylist; }

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    static void setLastPlaylist(Playlist pl) { lastPlaylist = pl; }


    // Status readers:

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = Radio234618_PlaylistManager.readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = Radio234618_PlaylistManager.readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = Radio234618_PlaylistManager.readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Lifecycle:
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// Can't stop a saving operation!
    	if (status != PlaylistStatus.SAVING)
    	{
    		// While status is SAVING, a running loader is left alone so a save is not cut off;
    		// loads are cancelled by setting the loader state directly.
    		if (loader != null && (loader.isPending() || loader.isRunning()))
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    }
    	// An expander is cancelled whatever the status, including when an expand was about to
    	// save.
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent == null) return; // no action taken
    	 
    	String action = intent.getAction();
    	if (loadAction.equals(action))
    	{
    		// LOADING is stored before the file name is checked, so an empty name still passes
    		// through LOADING on its way to ERROR_LOADING.
    		updateStatus(PlaylistStatus.LOADING);
	    	String fileName = intent.getStringExtra(fileNameExtra);
    		// Defaults to one day:
    		long maxAgeMillisecs = intent.getLongExtra(maxAgeMilliSecsExtra, 86400000L);
	    	if (fileName != null && !"".equals(fileName))
	    	{
	    		// By the time loadPlaylist returns it has stored FRESH, STALE, NOT_FOUND,
	    		// CANCELLED_LOADING or ERROR_LOADING; a cancellation found below overrides that
	    		// status.
	    		Playlist pl = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation takes precedence over a returned playlist, so a load that finished
                // just as a cancel arrived is reported as CANCELLED_LOADING and lastPlaylist keeps
                // its old value.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
    				updateStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(fileName, null);
    	    	}
                else if (pl != null)
                {
	                if (pl != null)
	                {
	    	            Intent localIntent = new Intent();
	    	            localIntent.setAction(loadedBroadcast);
	                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    lastPlaylist = pl;
	    	            localIntent.putExtra(fileNameExtra, fileName);
	    	            localIntent.putExtra(playlistIdExtra, pl.id);
	    	            broadcaster.sendBroadcast(localIntent);
	    	        }
                }
	    		else
	    		{
	                // Reached for STALE, NOT_FOUND or ERROR_LOADING; for example, a stored list
	                // older than its max age is broadcast with STALE in statusExtra.
	                Intent localIntent = new Intent();
	                localIntent.setAction(notLoadedBroadcast);
	                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                localIntent.putExtra(statusExtra, this.status.name());
	    			localIntent.putExtra(fileNameExtra, fileName);
	    			broadcaster.sendBroadcast(localIntent);
	    		}
	    	}
    		else
			{
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
	    }
    	else if (expandAction.equals(action))
    	{
    		updateStatus(PlaylistStatus.EXPANDING);
	    	String fileName = "";
	    	String origPlaylistId = null;
    		Playlist pl = null;
	    	Playlist srcPl = Radio234618_PlaylistManager.getLastPlaylist();
    		if (srcPl != null)
    		{
    			origPlaylistId = srcPl.id;
		    	// Each id names a string array resource, and an absent id reads as 0.
		    	int filesResId = intent.getIntExtra(filesResIdExtra, 0);
		    	int titlesResId = intent.getIntExtra(titlesResIdExtra, 0);
		    	int descriptionsResId = intent.getIntExtra(descriptionsResIdExtra, 0);
		    	int trackTypesResId = intent.getIntExtra(trackTypesResIdExtra, 0);
		    	fileName = intent.getStringExtra(fileNameExtra);
		    	// An empty file name turns saving off; a null name leaves the flag as sent, and
		    	// savePlaylist then ends in ERROR_SAVING.
		    	boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(saveAfterExpandingExtra, false);
	    		// Takes a snapshot of the flag, so a cancel that arrives during expansion is
	    		// detected through expander.isCancelled() below instead.
	    		boolean cancelledBeforeExpanding = cancelled;
	    		if (cancelledBeforeExpanding)
		    	{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPl.id);
		    	}
	    		else if (srcPl != null)
	    		{
			    	Resources resources = getResources();
			    	if (resources != null)
			    	{
				    	// Assigned to the field before expansion starts, so a cancel intent or
				    	// onDestroy can reach it mid-expansion.
				    	expander = new Playlist.PlaylistExpander(srcPl.id, srcPl.name);
				    	if (expander != null)
				    	{
					    	String[] files = resources.getStringArray(filesResId);
			    			String[] titles = resources.getStringArray(titlesResId);
			    			String[] descriptions = resources.getStringArray(descriptionsResId);
			    			String[] trackTypes = resources.getStringArray(trackTypesResId);
			    			expander.description = srcPl.description;
			    			expander.imageUrl = srcPl.imageUrl;
			    			expander.link = srcPl.link;
			    			expander.path = srcPl.path;
	    					pl = expander.expand(files, titles, descriptions, trackTypes).build();
	    				}
	    			}
	    		}
	    		
		    	if (cancelledBeforeExpanding)
		    	{
		    		// Already reported as CANCELLED_EXPANDING above.
		    	}
		    	else if (expander != null && expander.isCancelled())
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
		    	}
				else if (pl != null) // critical that this is checked after the previous
			    {
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(pl);
					if (pl != null)
			        {
			            Intent localIntent = new Intent();
			            localIntent.setAction(expandedBroadcast);
		                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Replaces lastPlaylist, so a later save writes the expanded list.
		                lastPlaylist = pl;
			            localIntent.putExtra(playlistIdExtra, pl.id);
			            broadcaster.sendBroadcast(localIntent);
			        }
					
					if (saveAfterExpanding) 
					{
						// The status then moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, each step with its own broadcast.
						savePlaylist(pl, fileName);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
			}
    		else
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
    	}
    	else if (saveAction.equals(action))
    	{
    		updateStatus(PlaylistStatus.SAVING);
	    	String fileName = intent.getStringExtra(fileNameExtra);
	    	// Saves whatever lastPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
	    	savePlaylist(Radio234618_PlaylistManager.getLastPlaylist(), fileName);
	    }
    	else if (Radio234618_PlaylistManager.cancelAction.equals(action))
    	{
			// Cancellation is handled in onStartCommand.
    	}
    }


    // Saves the specified playlist:
    private void savePlaylist(Playlist playlist, String fileName)
    {
    	// A null playlist or a null or empty name goes straight to the shared error path at the
    	// end.
    	if (playlist != null && fileName != null && !"".equals(fileName))
    	{
    		updateStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null)
    		{
    			try 
    			{
					loader.save(this, fileName);
	    			updateStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
		    		localIntent.setAction(savedBroadcast);
		            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            localIntent.putExtra(fileNameExtra, fileName);
	    			broadcaster.sendBroadcast(localIntent);
		            // Returning here skips the error path, which every other outcome reaches,
		            // whether the arguments were bad or an IOException was thrown.
		            return;
				} 
    			catch (IOException e) { e.printStackTrace(); }
	    	}
    	}
    	
    	updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }

    // Action handling:
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// Cancel operation immediately when received (not during onHandleIntent!).
		if (intent != null)
		{
			// onStartCommand runs on the main thread as each intent arrives, before it is queued,
			// so a cancel takes effect while onHandleIntent is still busy with earlier work.
			String action = intent.getAction();
			if (cancelAction.equals(action))
			{
				cancelled = true;
		    	if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	if (expander != null) expander.cancel();
		    	// stopSelf leads to onDestroy, which repeats the cancellation for a pending or
		    	// running loader or expander, though it leaves the loader alone during a save.
		    	stopSelf();
			}
		}
    
    	// Perform typical command handling inc. calls to onHandleIntent():
    	return super.onStartCommand(intent, flags, startId);
    }


    // Broadcasting:
    
    private void broadcastError(String fileName, String playlistId)
    {
    	// If there is an error or warning, notify the main activity:
    	{
        	// The status extra carries the value updateStatus stored just before, such as
        	// CANCELLED_EXPANDING or ERROR_SAVING.
        	Intent localIntent = new Intent();
    		localIntent.setAction(errorBroadcast);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		localIntent.putExtra(statusExtra, status.name());
    		if (fileName != null) localIntent.putExtra(fileNameExtra, fileName);
    		if (playlistId != null) localIntent.putExtra(playlistIdExtra, playlistId);
    		broadcaster.sendBroadcast(localIntent);
    	}
    }
    
    
    // Load:
    
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
    {
        // Returns null unless the load completes without cancellation or failure and within the
        // age limit.
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// now is taken before load, so the age is measured from the start of the call.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if (loader.isCancelled() || loader.isFailed())
				{
					// Cancelled or failed: no playlist is returned.
					updateStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
		    	}
				else
				{
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
					// age 90000000 exceeds the limit, giving STALE and null; a future timestamp
					// makes age negative, which is also STALE unless the max age is 0 or less.
					long age = now - loader.timestamp;
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
					{
						pl = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
					else 
						updateStatus(PlaylistStatus.STALE);
		    	}
	    	}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND instead of ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
	    	}
			catch (IOException e) 
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
		return pl;
    }
}
