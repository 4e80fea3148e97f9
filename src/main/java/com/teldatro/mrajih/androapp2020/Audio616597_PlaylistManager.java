/*
 * Runs playlist load, expand and save jobs one queued intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each status change is kept in a volatile
 * field and also committed to private SharedPreferences under "STATUS", so the static isLoading,
 * isExpanding and isSaving helpers can read it from any context without a service instance. A
 * successfully loaded or expanded playlist is stored in the static currentPlaylist, which later
 * EXPAND and SAVE intents work on, so a LOAD or setCurrentPlaylist must come first. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the active loader and expander while
 * the worker is still busy.
 */
package com.teldatro.mrajih.androapp2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio616597_PlaylistManager
		extends IntentService
{

	/**
	 * Actions dispatched in onHandleIntent; CANCEL is also intercepted earlier, in onStartCommand.
	 */
	static final String ACTION_LOAD = "com.example.owner.androapp2020.Audio616597.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.example.owner.androapp2020.Audio616597.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.example.owner.androapp2020.Audio616597.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.example.owner.androapp2020.Audio616597.PlaylistManager.action.CANCEL";
	static final String EXTRA_FILENAME = "com.example.owner.androapp2020.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.example.owner.androapp2020.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.example.owner.androapp2020.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.example.owner.androapp2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.example.owner.androapp2020.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.owner.androapp2020.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.owner.androapp2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.owner.androapp2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.owner.androapp2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the preferences file that holds the status; readStatus and setStatus both use it.
	 */
	private static final String PREFIX = "com.example.owner.androapp2020.Audio616597.PlaylistManager";
	static final String BROADCAST_PLAYLIST_LOADED = "com.example.owner.androapp2020.Audio616597.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.owner.androapp2020.Audio616597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.owner.androapp2020.Audio616597.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.example.owner.androapp2020.Audio616597.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.example.owner.androapp2020.Audio616597.PlaylistManager.broadcast.ERROR";
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL sets this, nothing in the class clears it, so any later LOAD or EXPAND handled
	 * by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each load and each save; the main thread may set its state to CANCELLED while
	 * the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives any single service instance.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	/**
	 * Returns PREFIX with a trailing dot, which is the common start of every ACTION_ and
	 * BROADCAST_ string.
	 */
	public static String getActionPrefix()
	{
		return "com.example.owner.androapp2020.Audio616597.PlaylistManager.";
	}


	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age, whereas an intent without
	 * the extra defaults to one day.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename)
	{
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio616597_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (i);
	}


	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}


	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
		return;
	}


	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isExpanding(final ContextWrapper context)
	{
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}


	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	/**
	 * Returns UNKNOWN when nothing is stored; a stored value goes through valueOf, so it must be a
	 * constant name, which is what setStatus writes.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return (status);
	}


	public Audio616597_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread.
		super("Audio616597_PlaylistManager");
		return;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this instance, so it must be set before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
		return;
	}


	@Override
	public void onDestroy()
	{
		// An in-flight load is marked cancelled unless the status is SAVING, so a save under way
		// is left to finish writing.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if ((loader.state == Playlist.PlaylistLoader.LoaderState.LOADING) ||
					(loader.state == Playlist.PlaylistLoader.LoaderState.SAVING))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// An expander is cancelled only while it is still PENDING or EXPANDING.
		if ((expander != null) &&
				((expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING) ||
						(expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.EXPANDING)))
		{
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Cancelling here, rather than in the queue, reaches the job that is running now. The
		// intent still goes to super, so it is queued and later hits the empty CANCEL branch.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return (super.onStartCommand(intent, flags, startId));
	}


	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// loadPlaylist then moves the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING;
				// it stays LOADING when the loader reports FAILED.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent always supplies 0.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((playlistFilename != null) && !"".equals(playlistFilename))
				{
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeInMillisecs);
					// Any cancel flag takes priority over the load result, even a successfully
					// loaded playlist.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else
					{
						if (playlist != null)
						{
							final Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success.
							currentPlaylist = playlist;
							notification.putExtra(EXTRA_FILENAME, playlistFilename);
							notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(notification);
						}
						else
						{
							final Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, for example STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							notification.putExtra(EXTRA_STATUS, status.name());
							notification.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcaster.sendBroadcast(notification);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save, but a missing (null) one does not;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						final Resources res = getResources();
						if (res != null)
						{
							// A new expander takes the current playlist's id and name and gets
							// tracks from four string arrays whose resource ids come from the
							// intent.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							final String[] tracks = res.getStringArray(filesResId);
							final String[] trackTitles = res.getStringArray(titlesResId);
							final String[] trackDescriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypeTokens = res.getStringArray(trackTypesResId);
							// Carries currentIndex, position, mode and flags over from the current
							// playlist.
							expander.currentIndex = playlist.currentIndex;
							expander.position = playlist.position;
							expander.mode = playlist.mode;
							expander.flags = playlist.flags;
							expandedPlaylist = expander.addTracks(tracks, trackTitles, trackDescriptions, trackTypeTokens).build();
						}
					}
					// Checked after building because onStartCommand or onDestroy can cancel the
					// expander on the main thread while addTracks and build run.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before any save.
							AudioService.playlistExpanded(expandedPlaylist);
							final Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							notification.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(notification);
							if (saveAfterExpanding)
							{
								// The save runs after the EXPANDED broadcast and sends its own
								// SAVED or error broadcast.
								savePlaylist(expandedPlaylist, playlistFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or filename ends as ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}

		}
		return;
	}


	private Playlist loadPlaylist(String playlistFilename, long maxAgeInMillisecs)
	{
		// A fresh loader per load means a cancel only targets this load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		try
		{
			final long startTime = System.currentTimeMillis();
			loader.load(this, playlistFilename);
			if ((loader.isCancelled()) || (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED))
			{
				// Returns null without changing the status, so it stays LOADING.
				return (playlist);
			}
			else
			{
				// The age is measured from the time before loading. Example: a file saved two
				// hours before start gives 7,200,000 ms, which is within a day's 86,400,000, so
				// FRESH. A negative age is STALE unless the max age is 0 or less.
				final long playlistAgeInMillisecs = startTime - loader.savedTimeMillis;
				if ((maxAgeInMillisecs <= 0)
						|| ((playlistAgeInMillisecs >= 0)
						&& (playlistAgeInMillisecs <= maxAgeInMillisecs)))
				{
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (final FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return (playlist);
	}


	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist for writing, and its state tracks progress from SAVING
			// to COMPLETED or FAILED.
			loader = new Playlist.PlaylistLoader(playlist);
			try
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
				DataOutputStream dos = null;
				try
				{
					// openFileOutput with MODE_PRIVATE writes into the app's private files
					// directory and replaces any existing file of that name.
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFilename, MODE_PRIVATE)));
					loader.write(dos);
					loader.state = Playlist.PlaylistLoader.LoaderState.COMPLETED;
				} catch (final IOException e)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
					// Rethrown to the outer catch after the finally block has closed the stream,
					// so the error broadcast still happens.
					throw e;
				} finally
				{
					if (dos != null)
					{
						// Flush before close so buffered bytes reach the file. A
						// failure here also counts as a save error, and close runs
						// even then.
						try
						{
							dos.flush();
						} finally
						{
							dos.close();
						}
					}
				}
				// Reached only if the write, flush and close all succeed.
				setStatus(PlaylistStatus.SAVED);
				final Intent notification = new Intent();
				notification.setAction(BROADCAST_PLAYLIST_SAVED);
				notification.addCategory(Intent.CATEGORY_DEFAULT);
				notification.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcaster.sendBroadcast(notification);
			} catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}


	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first so that broadcastError reports the new value; commit() writes
		// synchronously, so readStatus sees it once this returns.
		status = newStatus;
		final SharedPreferences sp = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (sp != null)
		{
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}


	private void broadcastError(String playlistFilename, String playlistId)
	{
		final Intent notification = new Intent();
		notification.setAction(BROADCAST_ERROR);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra(EXTRA_STATUS, status.name());
		// The filename and id extras are added only when known; EXTRA_STATUS is always present.
		if (playlistFilename != null)
		{
			notification.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null)
		{
			notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(notification);
		return;
	}
}
