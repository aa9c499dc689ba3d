/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Progress is kept as a PlaylistStatus, both in a field and in shared
 * preferences, so other components can read it through the static helpers. A successful load or
 * expand stores the result in the static currentPlaylist, which later expand and save requests
 * read, so a load must succeed before expanding or saving does anything useful. Cancel intents are
 * handled on the main thread in onStartCommand, which sets a flag and cancels the active loader or
 * expander; the worker checks for this after load or expand returns.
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

public class Radio234611_PlaylistManager extends IntentService {
	// Actions this IntentService can perform
    private static final String ACTION_LOAD = "com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered with the local
     * broadcaster in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.ERROR";	
	
    /**
     * The same keys label the extras of incoming request intents and of outgoing broadcasts;
     * STATUS carries a PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME_PARAM = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_REF_PARAM = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS_PARAM = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS_PARAM = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";    
	
	/**
	 * These are resource ids of string arrays that expandPlaylist reads; each defaults to 0 when
	 * the extra is absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * setStatus writes the status name under PREFS_STATUS in this file, and getStatus reads it
	 * back, so the last status outlives the service instance.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev241078.app226377.Radio234611.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * This is assigned in onCreate, and every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager localBroadcaster;

    // Holds a reference to the current Playlist.
    private static Playlist currentPlaylist;

    /**
     * onStartCommand writes this on the main thread and onHandleIntent reads it on the worker
     * thread, which is why it is volatile. Once it is set, it stays true for this service
     * instance.
     */
    private volatile boolean cancelRequested;
	
	/**
	 * This is the in-memory copy of the status; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * These hold the loader and expander in use; each load, save or expand replaces them. They are
	 * kept in fields so onStartCommand and onDestroy can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Radio234611_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio234611_PlaylistManager");
    }

    // A max age of 0 accepts the saved playlist regardless of its age
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component makes the intent reach this service. onHandleIntent falls back to
        // a one-day max age (86400000 ms) only when the extra is absent, so the 0 written here
        // overrides that default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234611_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_PARAM, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_PARAM, 0L);
        return intent;
    }
	
	/**
	 * The field is updated first, then the name is persisted with commit, which writes
	 * synchronously, so a getStatus call from elsewhere made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());				
				editor.commit();
			}
		}
	}
	
	/**
	 * This returns UNKNOWN when no status was ever stored; otherwise it maps the stored name back
	 * with valueOf. For example, after setStatus(EXPANDING), isExpanding and isSavingOrExpanding
	 * both return true.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFS_STATUS)) {
				String statusString = sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
	
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING 
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING 
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // The loader is left alone while status is SAVING, because savePlaylist reuses
	    // playlistLoader for the save.
	    if (status != PlaylistStatus.SAVING && playlistLoader != null
	    		&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
	        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    }
	    if (playlistExpander != null
	    		&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
	        playlistExpander.cancel();	    	
	    }
	    super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    // IntentService calls this on its single worker thread, one queued intent at a time, so
	    // load, expand and save never run at once within one instance.
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);	        	
	            final String filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
	            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_PARAM, 86400000L);
	            Playlist playlist = null;
	            // A null or empty filename skips loading and reports ERROR_LOADING as an error
	            // broadcast.
	            if (filename != null && !"".equals(filename)) {
	                playlist = loadPlaylist(filename, maxAgeMillisecs);	                	                
                    // This is checked after load returns: any cancel discards even a playlist that
                    // did load, reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())	
                    		|| (playlistExpander != null && playlistExpander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
		                return;
	                }	                
	                if (playlist != null) {
	    		        if (playlist != null) {
	                       	Intent playlistLoadedIntent = new Intent();
	                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		        // currentPlaylist is replaced before the broadcast, so receivers that
	        		        // call getCurrentPlaylist see the new playlist.
	        		        currentPlaylist = playlist;
	        		        playlistLoadedIntent.putExtra(EXTRA_FILENAME_PARAM, filename);
	        		        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_REF_PARAM, playlist.id);
	                        localBroadcaster.sendBroadcast(playlistLoadedIntent);
	    		        }	 
	                } else {
	                   	Intent playlistNotLoadedIntent = new Intent();
	                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
	    		        playlistNotLoadedIntent.putExtra(EXTRA_STATUS_PARAM, status.name());
	    		        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME_PARAM, filename);
	                    localBroadcaster.sendBroadcast(playlistNotLoadedIntent);	                	
	                }			       
	            } else {
					setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);	        	
	            }	            
	        } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);	 
				Playlist playlist = null;
	        	// The static is read once into a local, so a concurrent setCurrentPlaylist does
	        	// not change which playlist is expanded.
	        	Playlist basePlaylist = currentPlaylist;
		        // Don't handle this action if no playlist is loaded
		        if (basePlaylist != null) {
		            final String baseRef = basePlaylist.id;                                     
		            
		            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            
		            String filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);	            
		            // Saving after expansion is honoured only when the filename is not the empty
		            // string; with "" it is false whatever the extra says.
		            boolean saveAfterExpanding 
		            	= !"".equals(filename) 
		            			? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
		            			: false;
		            
		            // A cancel that arrived before expansion stops the request before any
		            // resources are read.
		            if (cancelRequested) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, basePlaylist.id);
		            	return;
		            } else {
		            	playlist = basePlaylist != null 
		            			? expandPlaylist(
	          			                   basePlaylist,
	            			               filesResId,
	            			               titlesResId,  
	            			               descriptionsResId,
	            			               trackTypesResId
	            			               ) : null;
		            }

					// A cancel that reached the expander during expand wins over any result it
					// produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, baseRef);
		                return;
	                }				         
		            
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist before currentPlaylist is
						// switched to it.
						AudioService.onPlaylistExpanded(playlist);
			            if (playlist != null) {
		                   	Intent playlistExpandedIntent = new Intent();
		                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		        // The expanded playlist becomes current before the broadcast, so
		    		        // receivers see it through getCurrentPlaylist.
		    		        currentPlaylist = playlist;
		                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_REF_PARAM, playlist.id);
		                    localBroadcaster.sendBroadcast(playlistExpandedIntent);
			            }
			            // The save runs after the expanded broadcast, so receivers get EXPANDED
			            // before SAVED or the save error. savePlaylist then moves the status
			            // through SAVING to SAVED or ERROR_SAVING.
			            if (saveAfterExpanding) {
				        	savePlaylist(playlist, filename);			        	
			            }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseRef);
					}
		        } else {
		        	// With no loaded playlist, the error broadcast carries only the
		        	// ERROR_EXPANDING status, with no filename or playlist id.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        }
	        } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);	        	
	        	// Retrieve params from intent
	            final String filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
	            
	        	// This saves whatever currentPlaylist holds; if it is null, savePlaylist reports
	        	// ERROR_SAVING.
	        	Playlist playlist = currentPlaylist;
	            
	        	savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand
	        }
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {	        		
	        	cancelRequested = true;
	            // cancel still outstanding requests
	            if (playlistLoader != null) {
	                // The loader is cancelled by setting its state directly, and the worker sees
	                // this through isCancelled after load returns.
	                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }	               
	            if (playlistExpander != null) {
	            	playlistExpander.cancel();	            	
	            }
	            // stopSelf leads to onDestroy, which checks the loader and expander again.
	            stopSelf();
	        }
	    }
	    return super.onStartCommand(intent,flags,startId);
	}
	
    /**
     * This returns a playlist only for a successful load that is fresh enough. Otherwise it
     * returns null with the status set to ERROR_LOADING, STALE or NOT_FOUND; a plain cancel leaves
     * LOADING, and the caller detects it through isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
            	// The age is measured from when loading began, not from when it ended.
            	long loadStartTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                	// Playlist loading was aborted                	
                	if (playlistLoader.isFailed()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                	return playlist;
                }
                // With maxAgeMillisecs 86400000 and a timestamp 90000000 ms before the start, the
                // age 90000000 exceeds the limit, so the status is STALE and no playlist is
                // created. A negative age, meaning a timestamp after the start, is also STALE. A
                // max age of 0 skips the check.
                long age = loadStartTime - playlistLoader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);                    	
                } else {                	
                    playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist only on a fresh load.
					AudioService.onPlaylistLoaded(playlist);	                    	
                }
            } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
     * broadcast. Replacing playlistLoader with a loader that wraps the playlist is what onDestroy
     * relies on when it skips the loader during SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			try {
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
			    	// An IOException from save skips SAVED and the saved broadcast, and ends in
			    	// ERROR_SAVING.
			    	playlistLoader.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);
			    	// Broadcast filename only when successfully saved
			    	Intent playlistSavedIntent = new Intent();
			    	playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			    	playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	playlistSavedIntent.putExtra(EXTRA_FILENAME_PARAM, filename);
			    	localBroadcaster.sendBroadcast(playlistSavedIntent);		
				}
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);	
		}		
	}     
    
    /**
     * The status sent is read from the field, so each caller sets the status before calling this.
     * The filename and playlist id are attached only when they are not null.
     */
    private void broadcastError(String filename, String playlistRef) {
    	Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS_PARAM, status.name());
        if (filename != null) {
        	errorIntent.putExtra(EXTRA_FILENAME_PARAM, filename);
        }
        if (playlistRef != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_REF_PARAM, playlistRef);
        }
        localBroadcaster.sendBroadcast(errorIntent);	
    }       
    
    /**
     * This reads four parallel string arrays by resource id, and builds a new playlist with the
     * base playlist's id and name that copies its description, link, path and image URL. It
     * returns null only if getResources gives null.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    	Playlist resultPlaylist = null;
    	Resources resources = getResources();
    	if (resources != null) {
    	    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

            if (playlistExpander != null) {
        		String[] files = resources.getStringArray(filesResId);
        		String[] titles = resources.getStringArray(titlesResId);
        		String[] descriptions = resources.getStringArray(descriptionsResId);
        		String[] trackTypes = resources.getStringArray(trackTypesResId);
        		playlistExpander.description = playlist.description;
        		playlistExpander.link = playlist.link;
        		playlistExpander.path = playlist.path;
        		playlistExpander.imageUrl = playlist.imageUrl;
    	        resultPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
    	}            	     
    	return resultPlaylist; 
    }
    
    /**
     * The action and broadcast constants start with this prefix; the extra keys do not, since they
     * lack the Radio234611 segment.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.";
    }
    
    
    /**
     * Replacing the current playlist here changes what the next expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }        

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
}
