/*
 * Loads a playlist from a named file, builds a full playlist from a skeleton plus resource string
 * arrays, and saves playlists, announcing each outcome with a local broadcast. onHandleIntent runs
 * requests one at a time on the IntentService worker thread, while a CANCEL is caught in
 * onStartCommand on the main thread and marks the running file or builder as cancelled. Each
 * status change goes to a volatile field and to private SharedPreferences, so other components can
 * read it through getStatus and the isX helpers. The static current playlist is shared: EXPAND and
 * SAVE read it, and the loaded and expanded broadcasts replace it.
 */
package com.dralavex;

import static com.dralavex.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606487898_a69a3b31ff_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, which getPrefix also returns.
	 */
	public static final String ACTION_PREFIX = "com.dralavex.Audioplayer_1606487898_a69a3b31ff.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME = "com.dralavex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.dralavex.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dralavex.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * How old a loaded file may be before it counts as STALE; onHandleIntent uses one day when the
	 * extra is absent, and zero or a negative value turns the check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dralavex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.dralavex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dralavex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dralavex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dralavex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only acted on when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dralavex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * SharedPreferences key under which setStatus stores the status name.
	 */
	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.dralavex.Audioplayer_1606487898_a69a3b31ff.PlaylistManager";
	
	/**
	 * These three are written on the worker thread and read or changed on the main thread by
	 * onStartCommand and onDestroy, so volatile makes each write visible across the threads.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set by a CANCEL intent; onHandleIntent checks it after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1606487898_a69a3b31ff_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1606487898_a69a3b31ff_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Holds the last value given to setStatus; the broadcasts copy its name into EXTRA_STATUS and
	 * onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any single service instance: EXPAND uses it as the skeleton and SAVE
	 * as the playlist to write.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast method uses this manager, so it must exist before onHandleIntent runs,
		// which the service lifecycle ensures.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running file operation is marked cancelled only when the status is not SAVING, so a
		// save still running when the service is destroyed is left to finish.
		if (status != SAVING && playlistFile != null
				&& (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING 
						|| playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING)) {
			// cancel the running load/save:
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		
		// Only a builder that is STARTED or RUNNING is cancelled here.
		if (playlistBuilder != null
				&& (playlistBuilder.state == Playlist.PlaylistBuilder.PlaylistBuilderState.STARTED 
						|| playlistBuilder.state == Playlist.PlaylistBuilder.PlaylistBuilderState.RUNNING)) {
			// cancel the expansion:
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// an IntentService handles its intents one after another, so a CANCEL would only reach onHandleIntent()
		// after the current work is done; it is handled here in onStartCommand() instead:
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag also covers work that has not yet created its file or builder object.
			cancelled = true;
			if (playlistFile != null) {
				// cancel the running load/save:
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (playlistBuilder != null) {
				// cancel the expansion:
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on to super, so it is queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty name fails at once with ERROR_LOADING, and no file is opened.
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals replaces whatever status loadPlaylist set,
					// so receivers get CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(filename, playlist);
					} else {
						// loadPlaylist has already set the reason, for example STALE, NOT_FOUND or
						// ERROR_LOADING, and broadcastNotLoaded sends it as EXTRA_STATUS.
						broadcastNotLoaded(filename);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);

				// The current playlist serves as the skeleton; its id, title and other fields seed
				// the builder.
				Playlist skeletonPlaylist = getCurrentPlaylist();
				if (skeletonPlaylist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = skeletonPlaylist.id;
					// Each of the four ids must name a string array for the getStringArray calls
					// below; an absent extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test: with the save extra set to true, save
					// becomes true and savePlaylist then rejects the null name and sends
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, skeletonPlaylist.id);
					} else {
						Resources res = getResources();
						if (res != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(skeletonPlaylist.id, skeletonPlaylist.title);
							if (playlistBuilder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] blurbs = res.getStringArray(descriptionsResId);
								String[] trackTypeStringArray = res.getStringArray(trackTypesResId);
								playlistBuilder.description = skeletonPlaylist.description;
								playlistBuilder.artist = skeletonPlaylist.artist;
								playlistBuilder.coverArt = skeletonPlaylist.coverArt;
								playlistBuilder.category = skeletonPlaylist.category;
								playlist = playlistBuilder
										.withTracks(files, titles, blurbs, trackTypeStringArray)
										.build();
							}
						}
					}

					// Cancellation through the builder is checked before the result, so a
					// cancelled expansion is reported as cancelled even when build returned a
					// playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Order matters: status first, then AudioService, then the broadcast,
						// which also makes this the current playlist, and only then the optional
						// save with its own broadcast.
						setStatus(EXPANDED);
						// AudioService gets the expanded playlist, as does the broadcast.
						AudioService.onPlaylistExpanded(playlist);

						broadcastExpanded(playlist, filename);
						
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// savePlaylist itself handles a null current playlist or a missing filename by
				// reporting ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * May return null if there was a problem loading (cancelled, stale, not found or I/O error).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// The new PlaylistFile goes into the field before loading, so a CANCEL arriving meanwhile
		// reaches this object.
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Age is measured from the file's timestamp to the time before loading. With
				// maxAgeMillisecs 86400000 and a timestamp 90000000 ms earlier, elapsed exceeds
				// the limit and the status is STALE; a timestamp later than now also gives STALE.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A load cancelled here returns null with the status still LOADING; onHandleIntent
				// then reports CANCELLED_LOADING.
				if (!playlistFile.isCancelled()) {
					if (playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
						long elapsed = now - playlistFile.timestamp;
						if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) {
							setStatus(STALE);
						} else {
							playlist = new Playlist(playlistFile, this, (byte) 0);
							setStatus(FRESH);
							// AudioService hears only of playlists that passed the age check.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the playlist and broadcasts whether the save was successful.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			// Replacing the field lets a CANCEL or onDestroy reach the file being saved.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		if (saved) {
			setStatus(SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every caller runs on the worker thread, so the synchronous commit in putStatus does not
	 * block the main thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		putStatus(STATUS, status);
	}
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes to storage before returning, so the stored status matches the
				// field by the time any later broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Reads from preferences, not the field, so any component can ask even when the service is not
	 * running; UNKNOWN means no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

	/**
	 * Builds an explicit LOAD intent for this service that accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606487898_a69a3b31ff_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // zero disables the staleness check
		return intent;
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver calling getCurrentPlaylist sees the playlist just
		// loaded.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a stale file from a missing or unreadable one.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status names which load, expand or save failure or cancellation happened; filename and
	 * playlist id are added only when known, so either extra may be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

}
