/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the action string of each incoming Intent, and reports each outcome as a local
 * broadcast. Every step records a PlaylistStatus both in the volatile status field and in private
 * SharedPreferences, so the static getters can read the last recorded status from any Context,
 * even when no service instance is running. A successful load or expansion becomes the static
 * currentPlaylist, which AudioService is told about and which a later save reads. Cancel requests
 * are handled in onStartCommand on the main thread, which sets the flag and cancels the loader and
 * expander that the worker checks, so those fields are volatile.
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

public class Radio234643_PlaylistManager extends IntentService
{

    /**
     * Name of the private SharedPreferences file that holds the last status; setStatus and
     * getStatus must both use it.
     */
    private static final String PREFS_NAME 				= "com.mivorio.dev241078.app226377.Radio234643.PlaylistManager";
    private static final String ACTION_PREFIX 			= "com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.";
    private static final String EXTRA_PREFIX 			= "com.mivorio.dev241078.app226377.PlaylistManager.extra.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PREFERENCE_NAME_STATUS 	= "STATUS";

    private LocalBroadcastManager 	broadcastManager;

	/**
	 * Starts as UNKNOWN for each new service instance; broadcastError and broadcastNotLoaded put
	 * its name into their Intents, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned by loadPlaylist and also by savePlaylist, so during a save it refers to the save
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request in onStartCommand and read by the load and expand paths on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

  	/**
  	 * Static, so it outlives a single service instance and is shared with callers of
  	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced after a successful load or
  	 * expansion.
  	 */
  	private static Playlist currentPlaylist;

    public Radio234643_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio234643_PlaylistManager");
    }

    // ========================================================================
	//
	// CONSTANTS
	//
	// ========================================================================

    protected static final String ACTION_SAVE 		= ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_LOAD 		= ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND 	= ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";

    /**
     * Local broadcast actions, each sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry
     * the status name in EXTRA_STATUS.
     */
    protected static final String BROADCAST_ERROR 	= BROADCAST_ACTION_PREFIX + "ERROR";
    protected static final String BROADCAST_SAVED 	= BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    protected static final String BROADCAST_LOADED 	= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    protected static final String BROADCAST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    protected static final String BROADCAST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Read as a long; zero or a negative value turns off the age check in loadPlaylist, and
     * onHandleIntent uses one day when the extra is absent.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * 24 × 3,600,000 ms = 86,400,000 ms, which fits in an int before it is widened to long.
	 */
	protected static final long MILLISECS_IN_ONE_DAY = 24 * 3600000;

	// ========================================================================
	//
	// INTENT FACTORY METHODS
	//
	// ========================================================================

	static Intent createLoadIntent(Context context, String filename)
	{
		// Builds an explicit Intent for this service; a max age of 0L makes loadPlaylist accept
		// the saved file however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio234643_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// ========================================================================
	//
	// LIFECYCLE
	//
	// ========================================================================

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper uses this manager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader field also holds the save loader during a save, so it is left alone while
		// status is SAVING.
		if (status != PlaylistStatus.SAVING)
		{
			// Stop a pending or running load unless a save is in progress

			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// A pending or running expansion is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

    // ========================================================================
	//
	// FUNCTIONALITY
	//
	// ========================================================================

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one queued intent at a time; a null intent is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
			    setStatus(PlaylistStatus.LOADING);

			    String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // Falls back to one day when the extra is absent; createLoadIntent always sets 0L.
			    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_ONE_DAY);
			    // A missing or empty filename is reported as ERROR_LOADING, with no playlist id in
			    // the broadcast.
			    if (filename == null || "".equals(filename))
			    {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
			    }
			    else
			    {
    				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel flag, a cancelled loader or a cancelled expander each turn the
                    // result into CANCELLED_LOADING, even when a playlist was built.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                broadcastLoaded(filename, playlist);
                            }
                        }
                        else
                        {
                            // Covers NOT_FOUND, STALE and ERROR_LOADING. If the loader failed
                            // without an exception, the status sent is ERROR_LOADING.
                            broadcastNotLoaded(filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
			    }
			}
			else if (ACTION_EXPAND.equals(action))
			{
			    setStatus(PlaylistStatus.EXPANDING);

			    // The static field is read once, so later changes by other callers do not affect
			    // this expansion.
			    Playlist playlistToExpand = currentPlaylist;
			    if (playlistToExpand != null)
			    {
			        String currentPlaylistId = playlistToExpand.id;

			        // Each id must name a string-array resource; getStringArray throws
			        // Resources.NotFoundException for any other id, including the default 0.
			        int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is called and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) 
					    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
					    false);

				    Playlist expandedPlaylist = null;

                    // A cancel that arrived before the expansion starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
			        else if (playlistToExpand != null)
			        {
					    Resources resources = getResources();
					    if (resources != null)
					    {
			                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
			                if (expander != null)
			                {
			                    String[] files = resources.getStringArray(filesResId);
			                    String[] titles = resources.getStringArray(titlesResId);
			                    String[] descriptions = resources.getStringArray(descriptionsResId);
			                    String[] trackTypes = resources.getStringArray(trackTypesResId);

			                    // The expander gets the source playlist's link, path, description
			                    // and image URL before the four arrays are expanded and built.
			                    expander.link = playlistToExpand.link;
			                    expander.path = playlistToExpand.path;
			                    expander.description = playlistToExpand.description;
			                    expander.imageUrl = playlistToExpand.imageUrl;

			                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			                }
			    	    }
			        }

                    // Checked after expand returns, so a cancel during expansion discards any
                    // built playlist; with no expander, the null result leads to ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled())
                    {
    			        if (expandedPlaylist != null)
    			        {
    			            setStatus(PlaylistStatus.EXPANDED);

    	                    // AudioService gets the expanded playlist, which is already the
    	                    // current playlist at that moment.
    	                    currentPlaylist = expandedPlaylist;
    	                    AudioService.onPlaylistExpanded(expandedPlaylist);

                            broadcastExpanded(expandedPlaylist);

                            // The save runs after the expanded broadcast, so listeners receive
                            // EXPANDED before SAVED or the save error.
                            if (saveAfterExpanding)
                            {
                        	    savePlaylist(expandedPlaylist, filename);
                            }
    			        }
    			        else
    			        {
    			    	    setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
    			        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
			    }
			    else
			    {
			        // With no current playlist there is nothing to expand, and the error carries
			        // neither a filename nor an id.
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
			    }
			}
			else if (ACTION_SAVE.equals(action))
			{
			    // The current playlist may be null or the filename missing; savePlaylist then
			    // reports ERROR_SAVING.
			    setStatus(PlaylistStatus.SAVING);
			    Playlist playlist = getCurrentPlaylist();
			    String filename = intent.getStringExtra(EXTRA_FILENAME);
			    savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each start request arrives and before it is queued, so a cancel
	 * takes effect while the worker is busy; the cancel intent is still passed to the superclass
	 * and later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// ========================================================================
	//
	// FUNCTIONALITY
	//
	// ========================================================================

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Returns a playlist only when the file loads and is fresh enough, setting FRESH, STALE,
		// ERROR_LOADING or NOT_FOUND on the way; a cancelled load returns null and leaves the
		// status at LOADING for the caller to replace.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the time a slow load takes is not added to
				// the measured age.
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long ageMillisecs = currentTimeMillisecs - loader.timestamp;
					// With the one-day default, a file saved 2 hours ago has an age of 7,200,000 ≤
					// 86,400,000 and is FRESH; one saved 30 hours ago is STALE, and a timestamp
					// later than now gives a negative age, which is also STALE.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so this catch comes first and reports
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes through a loader built from the playlist and sends SAVED with the filename; a null
	 * playlist, a null or empty filename, or an IOException each fall through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field here is why onDestroy checks for SAVING before cancelling
            // it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent(BROADCAST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                // Returning here means the error path below runs only on failure.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * Includes the current status name, so callers set the failing status first; the filename and
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastExpanded(Playlist expandedPlaylist)
    {
        Intent intent = new Intent(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (expandedPlaylist != null)
        {
        	currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        }

        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Sets currentPlaylist before sending, so a receiver calling getCurrentPlaylist sees the
	 * loaded playlist; the playlist must be non-null because its id is read.
	 */
	private void broadcastLoaded(String filename, Playlist playlist)
    {
        Intent intent = new Intent(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * The status name tells receivers whether the file was NOT_FOUND, STALE or ERROR_LOADING.
	 */
	private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Updates the in-memory field and stores the name with commit(), which writes synchronously,
	 * so getStatus called elsewhere sees the change once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_NAME_STATUS, status.name());
				editor.commit();
			}
		}
	}

    // ========================================================================
	//
	// GETTERS
	//
	// ========================================================================

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when nothing is stored yet; valueOf expects a constant name, which
		// is what setStatus writes.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return prefs != null
			&& prefs.contains(PREFERENCE_NAME_STATUS)
			? PlaylistStatus.valueOf(prefs.getString(PREFERENCE_NAME_STATUS, PlaylistStatus.UNKNOWN.name()))
			: status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// These status checks read the stored value, so they report the last recorded step even
		// after the service has stopped.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	// ========================================================================
	//
	// SETTERS
	//
	// ========================================================================

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

}
