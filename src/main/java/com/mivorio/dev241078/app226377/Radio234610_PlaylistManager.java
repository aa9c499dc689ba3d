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

//-------------------------------------------------------------------------------------
// INTENT SERVICE THAT CAN BE CALLED TO LOAD, EXPAND OR SAVE A PLAYLIST OFF THE
// MAIN THREAD (IN THE BACKGROUND).
//-------------------------------------------------------------------------------------
public class Radio234610_PlaylistManager extends IntentService 
{
	// The current status of the service, so we can keep track of when a playlist
	// has been saved, etc.
	private volatile PlaylistStatus status;
	
	// Actions that this service can handle
	private static String LOAD_ACTION										= Radio234610_PlaylistManager.class.getPackage().getName() + ".Radio234610.PlaylistManager.action.LOAD";
	private static String EXPAND_ACTION									 	= Radio234610_PlaylistManager.class.getPackage().getName() + ".Radio234610.PlaylistManager.action.EXPAND"; 
	private static String SAVE_ACTION										= Radio234610_PlaylistManager.class.getPackage().getName() + ".Radio234610.PlaylistManager.action.SAVE";
	private static String CANCEL_ACTION									  	= Radio234610_PlaylistManager.class.getPackage().getName() + ".Radio234610.PlaylistManager.action.CANCEL";
	
	// Broadcast messages we send to notify other activities of playlist activity
	public static String BROADCAST_ERROR									= Radio234610_PlaylistManager.class.getPackage().getName() + ".Radio234610.PlaylistManager.broadcast.ERROR";
	public static String BROADCAST_PLAYLIST_LOADED						  	= Radio234610_PlaylistManager.class.getPackage().getName() + ".Radio234610.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static String BROADCAST_PLAYLIST_NOT_LOADED				  		= Radio234610_PlaylistManager.class.getPackage().getName() + ".Radio234610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static String BROADCAST_PLAYLIST_EXPANDED					  	= Radio234610_PlaylistManager.class.getPackage().getName() + ".Radio234610.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static String BROADCAST_PLAYLIST_SAVED						  	= Radio234610_PlaylistManager.class.getPackage().getName() + ".Radio234610.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Extra data received over the broadcast messages
	public static String EXTRA_STATUS									  	= Radio234610_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.STATUS";
	public static String EXTRA_FILENAME								  		= Radio234610_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME";
	public static String EXTRA_MAX_AGE_MILLISECS					  		= Radio234610_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static String EXTRA_PLAYLIST_ID							  		= Radio234610_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.PLAYLIST_ID";
	public static String EXTRA_FILES_RES_ID							  		= Radio234610_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILES_RES_ID";
	public static String EXTRA_TITLES_RES_ID							  	= Radio234610_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TITLES_RES_ID";
	public static String EXTRA_DESCRIPTIONS_RES_ID					  		= Radio234610_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static String EXTRA_TRACK_TYPES_RES_ID					  		= Radio234610_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static String EXTRA_SAVE_AFTER_EXPANDING				  		= Radio234610_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Settings we store in preferences, so multiple activities can find out
	// the playlist activity status
	public static String PREFS_NAME										 	= Radio234610_PlaylistManager.class.getPackage().getName() + ".Radio234610.PlaylistManager";
	/**
	 * The stored value is a PlaylistStatus name; readStatus parses it with valueOf, so renaming a
	 * constant breaks reading older stored values.
	 */
	public static String PREF_STATUS									  	= "STATUS";
	
	// This is where we store the current playlist, shared across the app
	private static Playlist loadedPlaylist;
	
	// A helper to send local intents
	private LocalBroadcastManager broadcaster;
	
	// A reference to the currently active loader and expander
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// A flag that is set when the user has requested that we abandon playlist loading or playlist expansion, or both
	private volatile boolean cancelled;
	
	//-------------------------------------------------------------------------------------
	// INTENT CREATORS
	//-------------------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------------------
	// Create an intent to load a playlist.
	//-------------------------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename)
	{
		// Create an intent that will load a playlist
		Intent loadIntent = new Intent(LOAD_ACTION, null, context, Radio234610_PlaylistManager.class);

		// Save the filename
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		
		// Set the maximum file age to zero, so we take ANY file we can find
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
		
		// A maximum age of 0 makes loadPlaylist skip the age check entirely.
		return loadIntent;
	}
	
	
	//-------------------------------------------------------------------------------------
	// END INTENT CREATORS
	//-------------------------------------------------------------------------------------
	
	
	
	
	//-------------------------------------------------------------------------------------
	// CONSTRUCTOR
	//-------------------------------------------------------------------------------------
	public Radio234610_PlaylistManager() 
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Radio234610_PlaylistManager");
		
		// Start by assuming our status is something "unknown", and so we don't know
		// whether we've just started, or have just finished something else.
		status = PlaylistStatus.UNKNOWN;
	}
	//-------------------------------------------------------------------------------------
	// END CONSTRUCTOR
	//-------------------------------------------------------------------------------------
	
		
	
	
	//-------------------------------------------------------------------------------------
	// SERVICE LIFECYCLE
	//-------------------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		// The broadcaster must exist before any intent is handled, since every result path sends
		// through it.
		super.onCreate();
		
		// Get a local broadcast helper.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Called when the service is killed, so we can do any necessary cleanup.
	@Override
	public void onDestroy()
	{
		// If we are not saving, and are currently loading something, make sure
		// it's forced to stop.
		if( status != PlaylistStatus.SAVING )
		{
			// savePlaylist reuses the loader field, so skipping this while SAVING keeps a save in
			// progress from being marked cancelled.
			if( loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
				
		// Make sure expanding gets cancelled if the service is destroyed.
		if( expander != null && (expander.isPending() || expander.isRunning()) )
		{
			// onHandleIntent sees the cancelled expander after expand() returns and broadcasts
			// CANCELLED_EXPANDING.
			expander.cancel();
		}
		
		super.onDestroy();
	}
	//-------------------------------------------------------------------------------------
	// END SERVICE LIFECYCLE
	//-------------------------------------------------------------------------------------
	
	
	//-------------------------------------------------------------------------------------
	// This runs in a worker thread, so will NOT be triggered multiple times concurrently.
	// It will keep getting triggered as long as necessary, until all of the intents have
	// been processed one at a time.
	//-------------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// We need the intent we were passed, so we can get at the
		// information it contains.
		if( intent != null )
		{
			String action = intent.getAction();
			
			// Handle a Load action
			if( LOAD_ACTION.equals(action) )
			{
				// Set our status so it's possible to know which playlist loading is in progress
				setStatus( PlaylistStatus.LOADING );

				// Get the information the intent contains saying what to load.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit (24 * 60 * 60 * 1000 = 86,400,000 ms).
				// createLoadIntent always sends 0 instead, which accepts a file of any age.
				long maxLoadAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24 * 60 * 60 * 1000));

				// This local hides the static field of the same name; the shared playlist only
				// changes through setLoadedPlaylist below.
				Playlist loadedPlaylist = null;
				
				// Check we've been given a filename - we can't load without knowing the filename!
				if( filename != null && !"".equals(filename)  )
				{
					// A null result comes with status NOT_FOUND, STALE or ERROR_LOADING. If open()
					// leaves the loader cancelled, the status stays LOADING.
					loadedPlaylist = loadPlaylist(filename, maxLoadAgeMillisecs);
				}
				else
				{
					// Set the status so we know we are in an error loading filename state
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Send a message so anyone listening knows we have an error that they need to act upon in some way.
					broadcastError(filename, null);
					
					// A null filename is left out of the error broadcast, because broadcastError
					// only adds non-null extras.
					return;
				}
				
				// Only send a broadcast message if nothing has cancelled loading or
				// expanding while we were attempting to load a playlist.
				if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
				{
					// If we are cancelled, it means that we need to take some special action.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					// Send a broadcast saying that loading has been cancelled, so we can reset the UI
					broadcastError(filename, null);
					
					// Cancellation is checked after loading finishes, so a playlist loaded just
					// before a cancel is dropped and never stored.
					return;
				}
				
				// If we have loaded a playlist, broadcast a message so other parts
				// of the UI can know what it is via broadcast receivers.
				if( loadedPlaylist != null )
				{
					if( loadedPlaylist != null )
					{
						// Send a broadcast message. saying that the playlist is loaded.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Save the playlist as the current loaded playlist
						setLoadedPlaylist(loadedPlaylist);
	
						// Tell it what the filename for the playlist was, and what the
						// resulting loaded playlist has
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			
						// Broadcast the message - this is a "local" message so it is only
						// sent to listeners in this application.
						broadcaster.sendBroadcast(i);
					}
	
					return;
				}
				else
				{
					// If we didn't load a playlist, send error messages
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// tell them what the playlist's status is, so they know what's up.
					i.putExtra(EXTRA_STATUS, status.name());
					// This carries the status loadPlaylist left behind, so receivers can tell a
					// missing file from a stale or unreadable one.
					i.putExtra(EXTRA_FILENAME, filename);

					// Broadcast the message - this is a "local" message so it is only
					// sent to listeners in this application.
					broadcaster.sendBroadcast(i);
					
					return;
				}
				
			}
			
			// Handle an expand action
			else if( EXPAND_ACTION.equals(action) )
			{
				// Set our status so it's possible to know which playlist expansion is in progress, and
				// so if we are killed we can do the post-processing required to correctly handle this.
				setStatus( PlaylistStatus.EXPANDING );

				// Get the playlist that was loaded via the load action.
				Playlist loadedPlaylist = getLoadedPlaylist();
				
				// We can't expand something that hasn't been loaded!
				if( loadedPlaylist == null )
				{
					// Expanding needs a playlist stored by an earlier load, in this or a previous
					// run of the service within the same process.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
				}
				
				// Also get the information contained in the intent that was passed
				// to this service.
				String expandedPlaylistId = null, filename = "";
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				int filesResId = 0, titlesResId = 0, descsResId = 0, trackTypesResId = 0;
				// Missing resource ids default to 0, and getStringArray below would throw
				// Resources.NotFoundException for them, which nothing here catches. Callers must
				// supply all four.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The id is taken before expanding, so cancel and error broadcasts name the
				// playlist that was loaded.
				expandedPlaylistId = loadedPlaylist.id;
				
				// Only an empty filename turns saving off here. A missing (null) filename still
				// allows it, and savePlaylist then reports ERROR_SAVING.
				if( "".equals(filename) )
					saveAfterExpanding = false;
				else
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// If we were asked to cancel, don't expand anything.
				if( cancelled )
				{
					// Only the flag from a CANCEL intent is checked before starting; an expander
					// cancelled while running is caught after expand() returns.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Send a broadcast saying that expanding has been cancelled, so we can reset the UI
					broadcastError(null, expandedPlaylistId);
					
					return;
				}
				
				// Otherwise expand the loaded playlist
				else
				{
					// Get the resources object so we can expand the loaded playlist
					Resources res = getResources();
					
					// See whether we have a reference to the expander, and that we can cancel
					// it if desired.
					if( res != null )
					{
						String[] fileRes, titleRes, descRes, ttypeRes;
						// The expander is stored in the volatile field before expand() runs. That
						// lets onStartCommand and onDestroy, on another thread, cancel it
						// mid-expansion.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						
						if( expander != null )
						{
							fileRes = res.getStringArray(filesResId);
							titleRes = res.getStringArray(titlesResId);
							descRes = res.getStringArray(descsResId);
							ttypeRes = res.getStringArray(trackTypesResId);
							
							// Pass all of the playlist settings into the expander, so it can do its work.
							expander.link = loadedPlaylist.link;
							expander.description = loadedPlaylist.description;
							expander.path = loadedPlaylist.path;
							expander.imageUrl = loadedPlaylist.imageUrl;
							
							// This blocks the worker thread until expansion ends or is cancelled;
							// a null playlist here leads to ERROR_EXPANDING below.
							expandedPlaylist = expander.expand(fileRes, titleRes, descRes, ttypeRes)
								.build();
						}
					}
				}
				
				// After expanding, check whether someone told us to cancel.
				if( expander != null && expander.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Send a broadcast saying that expanding has been cancelled, so we can reset the UI
					broadcastError(null, expandedPlaylistId);
					
					return;
				}
				
				// If we received a playlist, then we should see whether to save it or not.
				if( expandedPlaylist != null )
				{
					// Status is written before the audio service and receivers are told, so
					// anything reading it from preferences already sees EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notify the audio engine that the playlist has been expanded
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if( expandedPlaylist != null )
					{
						// Send a broadcast message. saying that the playlist is expanded.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Save the expanded playlist
						setLoadedPlaylist(expandedPlaylist);

						// Tell it what the resulting playlist's id is
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			
						// Broadcast the message - this is a "local" message so it is only
						// sent to listeners in this application.
						broadcaster.sendBroadcast(i);
					}
					
					// If we were asked to save the playlist after expanding it, do that now.
					if( saveAfterExpanding )
						savePlaylist(expandedPlaylist, filename);
						
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Send a broadcast saying that expanding has failed, so we can reset the UI
					broadcastError(null, expandedPlaylistId);
				}
					
			}
			
			// Save the current loaded playlist in internal memory, using
			// the filename passed in as the storage location.
			else if( SAVE_ACTION.equals(action) )
			{
				// Set our status to saving (change this within the savePlaylist
				// method if the save fails on error)
				setStatus( PlaylistStatus.SAVING );
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// This saves whatever playlist is currently stored; if none has been loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), filename);
			}
			
			// Cancel a load or expand being done by this service
			else if( CANCEL_ACTION.equals(action) )
			{
				// Cancelling is handled straight away in onStartCommand(), so
				// there is nothing left to do here.
			}
		}
	}

	

	
	
	
	//-------------------------------------------------------------------------------------
	// This gets called for every intent passed to startService(). Cancel requests
	// are handled here straight away, rather than waiting in the queue until
	// onHandleIntent() gets to them.
	//-------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{		
        // The intent can be null when the system restarts the service; onHandleIntent checks for
        // that too.
        if( intent != null )
        {
        	// If we are asked to cancel, we should get forced into a cancel
        	// state straight away.
	        if( CANCEL_ACTION.equals(intent.getAction()) )
	        {
	        	// Set on the main thread and read by the worker thread in onHandleIntent, hence
	        	// volatile. Nothing shown sets it back to false.
	        	cancelled = true;
	        	
	        	// If the loader was active, try and cancel it.
	        	if( loader != null )
	        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

	        	// If the expander was active, try and cancel it.
	        	if( expander != null )
					expander.cancel();
	        	
	        	// Stop the entire service until startCommand() is called again
	        	stopSelf();
	        }
        }
                
		// The CANCEL intent is still queued here, so it reaches onHandleIntent later, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	//-------------------------------------------------------------------------------------
	// END OVERRIDDEN METHODS
	//-------------------------------------------------------------------------------------

	
	
	//-------------------------------------------------------------------------------------
	// WORKER METHODS - these do the majority of the work for this service
	//-------------------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------------------
	// NOTE:  This method should only ever be called from within a worker thread, as
	// loading a playlist may take a while.
	//-------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxLoadAgeMillisecs) 
	{
		Playlist p = null;
		
		// Try and get a reference to the playlist.
		this.loader = new Playlist.PlaylistLoader();
		
		if( loader != null )
		{
			try
			{
				// The time is taken before opening, so time spent in open() does not count towards
				// the file's age.
				long now = System.currentTimeMillis();
				
				// Initialize the loader
				loader.load(this, filename);
				
				// If we have an initialized loader...
				if( !loader.isCancelled() && !loader.isFailed() )
				{
					// Work out how long it's been since the file was last saved,
					// and compare this to the maximum load age.  By setting the
					// maximum load age to zero or smaller, we can force the
					// playlist to be loaded from disk unconditionally.
					long playlistAgeMillisecs = now - loader.timestamp;

					// A max age of 0 or less loads unconditionally. Otherwise a timestamp in the
					// future (negative age) counts as stale. Example: with max 86,400,000 and a
					// file saved 3 hours ago, the age is 10,800,000, so it loads.
					if( maxLoadAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxLoadAgeMillisecs) )
					{	
						p = loader.createPlaylist(this);
						// FRESH is set before the audio service is notified, so it reads a
						// finished load.
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(p);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						p = null;
					}
				}
				else if( loader.isFailed() )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				// This catch must stay before IOException, of which FileNotFoundException is a
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// Any other read error returns null with status ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}
	
	public static String getActionPrefix()
	{
		// All action and broadcast names start with this prefix; the extra keys use a different
		// one and do not.
		return Radio234610_PlaylistManager.class.getPackage().getName() + ".Radio234610.PlaylistManager.";
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	
		// If we have some saved preferences
		if( prefs != null && prefs.contains(PREF_STATUS) )
		{
			// valueOf throws IllegalArgumentException if the stored text matches no constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		// The field is static, so the playlist outlives this service instance, which IntentService
		// stops once its queue is empty.
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// If we have been given everything required to save the playlist...
		if( playlist != null && filename != null && !"".equals(filename) )
		{
			// Set the service's status so we know what is happening in other places.
			setStatus( PlaylistStatus.SAVING );
			
			// Get a loader for the playlist we are saving
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if( loader != null )
			{
				try {
					// This replaces the loader field, which onDestroy and onStartCommand use for
					// cancelling.
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Send a broadcast message. saying that the playlist is saved.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Tell it what the filename for the playlist was that was saved.
					i.putExtra(EXTRA_FILENAME, filename);
		
					// Broadcast the message - this is a "local" broadcast
					// message so only receivers in this application will get it.
					broadcaster.sendBroadcast(i);

					// Reached only after a successful save; every other path falls through to the
					// error below.
					return;
				} catch (IOException e) {
					// A failed write falls through to ERROR_SAVING and an error broadcast.
					e.printStackTrace();
				}
			}
		}
		
		// If anything was amiss, after a try-to-save, it's an error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Send a broadcast saying that saving has failed, so we can reset the UI
		broadcastError(filename, null);
	}

	/**
	 * The broadcast sends the current status, so callers set the error or cancel status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		
		// Send a broadcast message. saying that an error occurred.
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Indicate the error by passing across the status
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		// If we have a filename the error relates to, pass across the filename, so
		// they know what file we're talking about.
		if( filename != null )
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		
		// If we have a playlist id the error relates to, pass across the id, so
		// they know what playlist we're talking about.
		if( playlistId != null )
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// Broadcast the message - this is a "local" message so it is only
		// sent to listeners in this application.
		broadcaster.sendBroadcast(errorIntent);
	}
	
	
	
	/**
	 * Every status is kept in both the field and shared preferences, so other components can read
	 * it.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		// Always save the status in the current manager instance, so we can
		// know what we are doing.
		this.status = status;

		// Save the status in shared preferences, so that any Android component
		// that needs to know what we're up to can find out.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	
		// If we have some saved preferences
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
	    	
			// If we got a new editor instance back
			if( editor != null )
			{
	    		editor.putString(PREF_STATUS, status.name());
	    		
				// commit() writes synchronously, so a readStatus right after this sees the new
				// value. It blocks, which suits the worker thread that calls it.
				editor.commit();
	    	}
		}
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// Preferences keep the last status written, even one from an earlier run of the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		// Also true while expanding.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		// Also true while expanding, not only while saving.
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
}
