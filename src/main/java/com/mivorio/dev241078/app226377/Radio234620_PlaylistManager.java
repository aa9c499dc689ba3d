/*
 * Runs playlist loading, expanding and saving as an IntentService on its worker thread, and keeps
 * the result in the static currentPlaylist that the static accessors share. onHandleIntent
 * dispatches on the action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from
 * currentPlaylist plus string-array resources and may then call savePlaylist, and SAVE writes
 * currentPlaylist. Every state change goes through setStatus, which also persists the status name
 * so getStatus and the isXxx helpers can read it from any ContextWrapper. CANCEL takes effect in
 * onStartCommand, on the main thread, by setting flags on the live tasks while the worker may
 * still be busy. Results go out as local broadcasts whose actions start with getActionPrefix().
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

import com.mivorio.dev241078.app226377.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app226377.Playlist.PlaylistLoader;
import com.mivorio.dev241078.app226377.Playlist.PlaylistLoader.LoadState;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistStatus;

/**
 * Background playlist manager service class.  Invoked via sending appropriate
 * intents to the service as per below.
 * 
 * Sending the CANCEL intent at any time will cancel current loading / saving / expanding.
 * 
 * Sending the LOAD intent will load the playlist (and broadcast
 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on completion).
 * Requires extras - 
 * FILENAME - filename to load playlist data from.
 * 
 * Sending the EXPAND intent will expand the current playlist (if any) and (if 
 * SAVE_AFTER_EXPANDING = true) will also save the expanded list to FILENAME.
 * 
 * Sending the SAVE intent will save the currently loaded playlist (if any) to
 * the specified file.
 * Requires extras - 
 * FILENAME - filename to save playlist data to.
 */
public class Radio234620_PlaylistManager extends IntentService
{
	//-------
	// Constants
	
	// Name of the worker thread
    static private final String TAG = "Radio234620_PlaylistManager";
	// Actions - in
	static private final String ACTION_LOAD = "com.mivorio.dev241078.app226377.Radio234620.PlaylistManager.action.LOAD";
	static private final String ACTION_EXPAND = "com.mivorio.dev241078.app226377.Radio234620.PlaylistManager.action.EXPAND";
	static private final String ACTION_SAVE = "com.mivorio.dev241078.app226377.Radio234620.PlaylistManager.action.SAVE";
	static private final String ACTION_CANCEL = "com.mivorio.dev241078.app226377.Radio234620.PlaylistManager.action.CANCEL";
	// Extra data keys
	static private final String EXTRA_FILENAME = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum playlist age in milliseconds; buildLoadIntent puts 0, which turns the age check off,
	 * and a missing extra defaults to 86400000 (one day).
	 */
	static private final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Four resource ids of string arrays used by EXPAND; a missing extra reads as 0.
	 */
	static private final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries the status name in ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	static private final String EXTRA_STATUS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Preferences
	static private final String PREFERENCES_FILE = "com.mivorio.dev241078.app226377.Radio234620.PlaylistManager";
	/**
	 * setStatus stores status.name() under this key and getStatus parses it back with valueOf, so
	 * stored values must match the enum constant names.
	 */
	static private final String PREF_STATUS = "STATUS";
	
	//-------
	// Members
	
	// Current playlist
	static private Playlist currentPlaylist;
	
	// Load/Save/Expand task
	 private volatile PlaylistLoader loadTask;
	 /**
	  * Volatile because the tasks are created on the worker thread but cancelled from
	  * onStartCommand and onDestroy on the main thread.
	  */
	 private volatile PlaylistExpander expandTask;
	 
	// Local broadcast manager
	private LocalBroadcastManager broadcaster;
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Cancelled flag
	private volatile boolean cancelled;

    //-------
    // Constructor

    // Call super constructor, setting name for worker thread
	public Radio234620_PlaylistManager()
    {
		// TAG becomes the name of the IntentService worker thread.
		super(TAG);
    }
	
	//-------
	// Helper methods

	static Intent buildLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(  
			ACTION_LOAD, null, context, Radio234620_PlaylistManager.class );

		intent.putExtra( EXTRA_FILENAME, filename );
		// With 0 the check in loadPlaylist is skipped, so a load built here never ends as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}



	// Load playlist from local storage
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		// A new loader replaces any earlier one, so a CANCEL reaches only the most recent load or
		// save.
		loadTask = new PlaylistLoader();
		if (loadTask != null)
		{
			try
			{
				// Time is taken before the load, so the age is measured from the start of the
				// call.
				long now = System.currentTimeMillis();
		
				loadTask.load( this, filename );
				// Build runs only when the loader is neither cancelled nor failed. Otherwise
				// null is returned with CANCELLED_LOADING or ERROR_LOADING.
				if (!loadTask.isCancelled() && !loadTask.isFailed())
				{
					// Age of the stored data: now 1,000,000 and timestamp 900,000 give 100,000 ms,
					// fresh under a one-day limit; a negative age means a timestamp in the future
					// and also counts as stale.
					long lastModified = now - loadTask.timestamp;					
					if (maxAgeMillis > 0 && (lastModified < 0 || lastModified > maxAgeMillis))
					{
						// Returns before createPlaylist and before AudioService is told;
						// onHandleIntent then broadcasts PLAYLIST_NOT_LOADED carrying STALE.
						setStatus( PlaylistStatus.STALE );
						return null;
					}

					playlist = loadTask.createPlaylist( this );
					setStatus( PlaylistStatus.FRESH );

					// AudioService gets the playlist before onHandleIntent stores it in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus( loadTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING );
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	/**
	 * Every broadcast action is this prefix plus "broadcast." and a name, so receivers must
	 * register the full string.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev241078.app226377.Radio234620.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, so it reflects the last value setStatus committed, even after
	 * the service has stopped; no preferences or no key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences( 
			PREFERENCES_FILE,
			MODE_PRIVATE );
		
		if (preferences != null && preferences.contains( PREF_STATUS ))
		{
			// valueOf throws IllegalArgumentException if the stored string is not an enum constant
			// name.
			status = PlaylistStatus.valueOf(preferences.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ));
		}
		
		return status;
	}

	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Radio234620_PlaylistManager.currentPlaylist = playlist;
	}


	//Save current playlist 
	private void savePlaylist(final Playlist activePlaylist, final String filename)
	{
		// Check data is sane
		if (activePlaylist != null
			&& filename != null && !"".equals( filename ))
		{
			
			// Reached only with a non-null playlist and a non-empty filename; anything else falls
			// through to ERROR_SAVING below.
			setStatus( PlaylistStatus.SAVING );
	
			// Save playlist to file then send notification
			loadTask = new PlaylistLoader( activePlaylist );
			if (loadTask != null)
			{
				try
				{
					// The saver is held in loadTask, which is why onDestroy skips cancelling it
					// while the status is SAVING.
					loadTask.save( this, filename );
					
					setStatus( PlaylistStatus.SAVED );
					
					Intent broadcastIntent = new Intent();
					broadcastIntent
						.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
	
					// Broadcasts the Intent to receivers in this application.
					broadcaster.sendBroadcast( broadcastIntent );
	
					// Success returns here; an IOException falls through to the error path below.
					return;
					
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus( PlaylistStatus.ERROR_SAVING );
		// filename may be null here and is then left out of the broadcast.
		broadcastError( filename, null );
	}

	
	/**
	 * Sends the current status field, so callers must call setStatus first; toCancelId is the id
	 * of the playlist the failed operation worked on.
	 */
	private void broadcastError(String filename, final String toCancelId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent
			.setAction( getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if (filename != null)
		{
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if (toCancelId != null)
		{
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, toCancelId );
		}
		
		broadcaster.sendBroadcast( broadcastIntent );
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences( 
			PREFERENCES_FILE,
			MODE_PRIVATE );
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString( PREF_STATUS, status.name() );
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus( contextWrapper );
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus( contextWrapper );
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	//-------
	// Overridden methods
	
    @Override
    public void onCreate()
    {
        // broadcaster must be set here because every result in onHandleIntent and savePlaylist is
        // sent through it.
        super.onCreate();
        
		// Get a handle to the Local Broadcast Manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels an active load or expand when the service goes away, but leaves the loader alone
     * while saving so a write in progress is not flagged cancelled.
     */
    @Override
    public void onDestroy()
    {
    	// Don't cancel the load task while saving
		if (status != PlaylistStatus.SAVING
			&& loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
		{
			loadTask.state = LoadState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
		{
			expandTask.cancel();
		}
		
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent( Intent intent )
	{
		// A null intent does nothing.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// LOAD playlist
			if (ACTION_LOAD.equals( action ))
			{
				setStatus( status = PlaylistStatus.LOADING );
	
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Without the extra, data older than one day is rejected as stale.
				final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000 );
				if (filename != null && !"".equals( filename ))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can arrive through the flag set in onStartCommand or through the
					// task state, so each is checked after loadPlaylist returns.
					if (cancelled || (loadTask != null && loadTask.isCancelled())
						|| (expandTask != null && expandTask.isCancelled()))
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent
									.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// currentPlaylist changes only on a successful load; the broadcast
								// carries the new playlist id.
								currentPlaylist = playlist;
								broadcastIntent.putExtra( EXTRA_FILENAME, filename );
								broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

								broadcaster.sendBroadcast( broadcastIntent );
							}
							
						}
						else
						{
							// A null playlist means stale, missing or unreadable data, or a failed
							// load.
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcaster.sendBroadcast( broadcastIntent );
						}
					}
				}
				else
				{
					// A missing or empty filename is reported as a load error with no load
					// attempted.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				return;
			}
			
			// EXPAND playlist
			if (ACTION_EXPAND.equals( action ))
			{
				setStatus( PlaylistStatus.EXPANDING );
	
				// Works from a snapshot of the static field so the source stays the same for the
				// whole expansion.
				Playlist activePlaylist = currentPlaylist;
	
				if (activePlaylist != null)
				{
					Playlist playlist = null;
					// Kept for error broadcasts so receivers can tell which playlist failed to
					// expand.
					String toCancelId = activePlaylist.id;
					
					// getStringArray is called on each of these ids, so all four extras must name
					// string-array resources.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// Save playlist after expanding only if requested
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					
					// A CANCEL already received stops the expand before any resources are read.
					if (cancelled)
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, activePlaylist.id );
						return;
					}
					else if (activePlaylist != null)
					{
						// Resolve resource ids into data arrays
						Resources res = getResources();
						if (res != null)
						{
							// The expander keeps the active playlist's id and name, and the
							// following lines copy its items and other fields.
							expandTask = new PlaylistExpander(activePlaylist.id, activePlaylist.name);
							if (expandTask != null)
							{
								final String[] files = res.getStringArray( filesResId );
								final String[] titles = res.getStringArray( titlesResId );
								final String[] descriptions = res.getStringArray( descriptionsResId );
								final String[] trackTypes = res.getStringArray( trackTypesResId );
								PlaylistExpander expander = expandTask;
								// The expander starts from the current playlist's tracks, and
								// expand adds the resource arrays to them.
								expander.items.addAll(activePlaylist.items);
								expander.link = activePlaylist.link;
								expander.path = activePlaylist.path;
								expander.description = activePlaylist.description;
								expander.imageUrl = activePlaylist.imageUrl;
								
								// expand adds the four arrays to the copied items and build
								// returns a new playlist.
								playlist = expander
									.expand( files, titles, descriptions, trackTypes )
									.build();
							}
						}
					}
					
					// A cancel during expansion wins even if a playlist was built; currentPlaylist
					// is then left unchanged.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, toCancelId );
						return;
					}
					if (playlist != null)
					{
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService receives the expanded playlist, which also becomes
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(playlist);
						
						// Notify caller
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// currentPlaylist is replaced only after AudioService has received the
							// expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcaster.sendBroadcast( broadcastIntent );
						}

						// Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers see that
						// before PLAYLIST_SAVED or a save error.
						if (saveAfterExpanding)
						{
							// Save expanded playlist to file
							savePlaylist( playlist, filename );
						}
					}
					else
					{
						// Reached when expansion produced no playlist, for example when
						// getResources returned null.
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, toCancelId );
					}
				}
				else
				{
					// Nothing is loaded, so there is no playlist id to report.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
				return;
			}
			
			// SAVE playlist
			if (ACTION_SAVE.equals( action ))
			{
				// savePlaylist sets SAVING again once its input checks pass.
				setStatus( PlaylistStatus.SAVING );
		
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( currentPlaylist, filename );
				return;
			}
			
			// CANCEL current operation
			if (ACTION_CANCEL.equals( action ))
			{
				// The queued CANCEL has no work left; onStartCommand already acted on it.
				return;
			}
		}
	}

	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a task the worker
	 * thread is still running.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// CANCEL current operation
		if (intent != null && ACTION_CANCEL.equals( intent.getAction() ))
		{
			cancelled = true;
			if (loadTask != null)
			{
				// Marks the loader cancelled by setting its state field directly; loadPlaylist
				// checks isCancelled after load returns.
				loadTask.state = LoadState.CANCELLED;
			}
			if (expandTask != null)
			{
				expandTask.cancel();
			}
			
			// stopSelf without a start id asks the service to stop even with other intents queued,
			// which leads to onDestroy.
			stopSelf();
		}

		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand( intent, flags, startId );
	}
}
