/*
 * Keeps the list rows in step with Audio616597_PlaylistManager's current playlist. onCreate
 * registers a local receiver for the loaded, not-loaded and expanded broadcasts, fills the list,
 * asks the manager to load PLAYLIST_FILENAME and binds AudioCacheService. Each broadcast then
 * redraws the rows and the spinner. Rows are looked up by their position in that same playlist.
 * Every tap lookup ends on the main thread by removing dialog 3. A lookup that succeeds first sets
 * all six shared track fields, which dialog 2's show listener then reads.
 */
package com.teldatro.mrajih.androapp2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The launcher activity: it lists the current playlist and shows a track's info on a tap. A long
 * press on a track that isn't a stream downloads it into the audio cache.
 */
public class Audio616597 extends Activity
{
	/**
	 * Used both for the load request and as the save target of a first-start expansion, so the
	 * saved playlist is the one the next start loads.
	 */
	static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * The cache file the bound service is set to as soon as it connects.
	 */
	static final String AUDIO_CACHE_FILENAME = "audio_cache";
	private static final String PLAYLIST_ID = "audio616597";

	String lastMetadataUrl;
	/**
	 * The six track fields are shared by every lookup path and read when dialog 2 shows. Each path
	 * sets all six, so an earlier track's values never appear in the next dialog.
	 */
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackYear = "";
	String trackShoutcast = "";
	String trackDescription = "";
	boolean showingTrackInfo;
	/**
	 * Null until the connection comes up and again after it drops. Every use checks for null
	 * first, so a tap before binding finds no cached file.
	 */
	AudioCacheService cacheService;
	private ArrayAdapter<String> playlistAdapter;
	private View refreshSpinner;
	private View trackInfoBlinker;

	/**
	 * Shows the playlist once it is loaded or expanded. On the first start no playlist file is
	 * found: a new empty playlist is expanded from the bundled one and saved.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Only a failed load whose status is NOT_FOUND, as on a first start, builds the
			// bundled playlist. Other failures leave the current playlist as it is.
			if (Audio616597_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()) &&
					PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(Audio616597_PlaylistManager.EXTRA_STATUS)))
			{
				expandBundledPlaylist();
			}
			// Every loaded, not-loaded or expanded broadcast redraws the rows and shows or hides
			// the spinner by the manager's loading state.
			refreshPlaylistView();
			startRefreshSpinner();
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The binder is taken to be a ServiceBinder of AudioCacheService, hence the unchecked
			// cast.
			cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
			cacheService.setCurrent(AUDIO_CACHE_FILENAME, true);
		}


		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheService = null;
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio616597);
		refreshSpinner = findViewById(R.id.refresh_spinner);
		trackInfoBlinker = findViewById(R.id.track_info_blinker);
		// Holds only titles, one row per playlist item in the same order, so a row's position is
		// its index in the current playlist's items.
		playlistAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		final ListView playlistView = findViewById(R.id.playlist);
		playlistView.setAdapter(playlistAdapter);
		playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				showTrackInfo(Audio616597_PlaylistManager.getCurrentPlaylist().items.get(position));
			}
		});
		playlistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				final AudioItem item = Audio616597_PlaylistManager.getCurrentPlaylist().items.get(position);
				// Streams are never downloaded, and nothing happens before the service is bound.
				// The long press counts as handled only when download returns true.
				return (!item.isStream() && (cacheService != null) && cacheService.download(item.file));
			}
		});

		final IntentFilter filter = new IntentFilter(Audio616597_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio616597_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio616597_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Shows whatever playlist the manager already holds, such as when the activity is created
		// again, before the load request answers.
		refreshPlaylistView();
		startService(Audio616597_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		// BIND_AUTO_CREATE creates the service if needed. cacheService is set only later, when
		// onServiceConnected runs.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}


	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}


	private void expandBundledPlaylist()
	{
		// An empty playlist with this id and the bundled name becomes current at once, so the list
		// shows it while the manager fills it.
		Audio616597_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.playlist_name)).build());
		final Intent intent = new Intent(Audio616597_PlaylistManager.ACTION_EXPAND, null, this, Audio616597_PlaylistManager.class);
		// The items come from four resource arrays passed by id. EXTRA_FILENAME and
		// EXTRA_SAVE_AFTER_EXPANDING save the expanded playlist to PLAYLIST_FILENAME, so later
		// starts load it instead.
		intent.putExtra(Audio616597_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(Audio616597_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(Audio616597_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(Audio616597_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_types);
		intent.putExtra(Audio616597_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Audio616597_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}


	/**
	 * Dialog 3 waits while the info is looked up: a stream's server is asked for its metadata, a
	 * track on the device (its local file, or the cached file of its URL) is read for its tags.
	 */
	private void showTrackInfo(final AudioItem item)
	{
		showDialog(3);
		// Fades the blinker from opaque to clear over 500 ms and back, without end: one full blink
		// a second until stopBlinking clears it.
		final Animation blink = new AlphaAnimation(1f, 0f);
		blink.setDuration(500);
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(Animation.INFINITE);
		trackInfoBlinker.setVisibility(View.VISIBLE);
		trackInfoBlinker.startAnimation(blink);

		if (item.isStream())
		{
			new MetadataFetcher(item.file, new MetadataInfoListener(item)).start();
			return;
		}
		String path = null;
		// An absolute file is read as it is. Any other file, such as a URL, is read only from its
		// cached copy, and only once the service is bound.
		if (new File(item.file).isAbsolute())
		{
			path = item.file;
		}
		else if ((cacheService != null) && cacheService.isCached(item.file))
		{
			path = cacheService.getPath(item.file);
		}
		if (path == null)
		{
			// With nothing to read, only the item's title and description are shown. On the main
			// thread, runOnUiThread runs this at once.
			runOnUiThread(new ShowItemInfo(item));
			return;
		}
		final String trackPath = path;
		final TrackTagsListener listener = new TagsInfoListener(item);
		// Tag reading is file I/O, so it runs on a thread of its own. The tags, or the failure,
		// are handed back to the main thread.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					final TrackTags tags = TrackTags.read(trackPath);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onTagsLoaded(tags);
						}
					});
				} catch (final IOException e)
				{
					runOnUiThread(new ShowNoInfo());
				}
			}
		}.start();
	}


	/**
	 * Sets the track fields from the item and its stream's metadata, then replaces dialog 3 with
	 * dialog 2.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata)
	{
		removeDialog(3);
		stopBlinking();
		trackTitle = item.title;
		trackArtist = "";
		// For a stream, the album field holds the server's station name and the shoutcast field
		// holds its current stream title. Artist and year are cleared.
		trackAlbum = metadata.name;
		trackYear = "";
		trackShoutcast = metadata.streamTitle;
		trackDescription = item.description;
		showingTrackInfo = true;
		showDialog(2);
	}


	void stopBlinking()
	{
		trackInfoBlinker.clearAnimation();
		trackInfoBlinker.setVisibility(View.INVISIBLE);
	}


	/**
	 * The spinner shows while the playlist manager loads or expands the playlist.
	 */
	void startRefreshSpinner()
	{
		refreshSpinner.setVisibility(Audio616597_PlaylistManager.isLoading(this) ? View.VISIBLE : View.INVISIBLE);
	}


	void refreshPlaylistView()
	{
		// Cleared first so no titles from an earlier playlist stay. With no current playlist the
		// list is left empty.
		playlistAdapter.clear();
		final Playlist playlist = Audio616597_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			for (final AudioItem item : playlist.items)
			{
				playlistAdapter.add(item.title);
			}
		}
	}


	/**
	 * Dialog 2 shows the track info, dialog 3 waits for it. Dialog 2 is made once: each showing
	 * sets its text from the track fields as they stand.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		if (id == 2)
		{
			// A message, even an empty one, is set at build time so that onShow's setMessage has a
			// message view to write into.
			final AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage("")
					.setPositiveButton(android.R.string.ok, null)
					.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(final DialogInterface dialogInterface)
				{
					// Read at every showing, so the one cached dialog shows the fields as the
					// latest lookup left them. The format string takes them in this order.
					dialog.setMessage(getString(R.string.track_info_text,
							trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription));
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(final DialogInterface dialogInterface)
				{
					showingTrackInfo = false;
				}
			});
			return (dialog);
		}
		if (id == 3)
		{
			// Closed by a lookup path's removeDialog(3), which also discards it, so the next tap
			// builds it anew.
			return (new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create());
		}
		return (super.onCreateDialog(id));
	}


	/**
	 * Shows the track info dialog for one item once its stream metadata arrives.
	 */
	private final class MetadataInfoListener implements MetadataFetcher.Listener
	{
		final AudioItem item;

		MetadataInfoListener(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public final void onMetadataReceived(StreamMetadata metadata)
		{
			showTrackInfoDialog(item, metadata);
		}

		/**
		 * A failure never shows a dialog; the url is stored only for a timeout or a connection error.
		 */
		@Override
		public final void onMetadataFailed(String url, int errorCode)
		{
			// only these error codes keep the url
			if ((errorCode != MetadataFetcher.ERROR_TIMEOUT) && (errorCode != MetadataFetcher.ERROR_CONNECTION))
			{
				return;
			}
			lastMetadataUrl = url;
		}
	}


	/**
	 * When tags load, replaces dialog 3 with dialog 2 for this item.
	 */
	private final class TagsInfoListener implements TrackTagsListener
	{
		final AudioItem item;

		TagsInfoListener(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public final void onTagsLoaded(TrackTags tags)
		{
			removeDialog(3);
			stopBlinking();
			trackTitle = item.title;

			if (tags != null)
			{
				trackArtist = tags.artist;
				trackAlbum = tags.album;
				trackYear = tags.year;
			}
			else
			{
				// Missing tags clear the fields so values from an earlier track are not shown.
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
			}

			trackShoutcast = "";
			trackDescription = item.description;
			refreshPlaylistView();
			// Every field is set before showDialog(2) so the dialog reads this track's values.
			showingTrackInfo = true;
			startRefreshSpinner();
			showDialog(2);
		}
	}


	/**
	 * Shows the track info dialog with only the item's title and description. The tag fields left from
	 * an earlier track are cleared.
	 */
	private final class ShowItemInfo implements Runnable
	{
		final AudioItem item;

		ShowItemInfo(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public final void run()
		{
			removeDialog(3);
			stopBlinking();
			startRefreshSpinner();
			trackTitle = item.title;
			trackArtist = "";
			trackAlbum = "";
			trackYear = "";
			trackShoutcast = "";
			trackDescription = item.description;
			refreshPlaylistView();
			showingTrackInfo = true;
			showDialog(2);
		}
	}


	/**
	 * Dismisses dialog 3 and shows a long toast.
	 */
	private final class ShowNoInfo implements Runnable
	{
		@Override
		public final void run()
		{
			removeDialog(3);
			Toast.makeText(Audio616597.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
