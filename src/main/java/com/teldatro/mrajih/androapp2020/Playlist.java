/*
 * Keeps an ordered, read-only list of AudioItem tracks together with the playback state to resume
 * from. PlaylistLoader reads and writes it as one binary record: a magic int, the save time, the
 * playlist fields, then a counted list of four-string tracks. Because of that, load and write must
 * keep the same field order. PlaylistExpander collects tracks from parallel arrays and builds a
 * playlist from them. Both helpers check between tracks for a volatile CANCELLED state that
 * another thread may set.
 */
package com.teldatro.mrajih.androapp2020;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with its playback state. It is read and written by PlaylistLoader and
 * built from track arrays by PlaylistExpander.
 */
final class Playlist
{
	/**
	 * First int of every playlist file, so that a foreign file is refused.
	 */
	private static final int MAGIC = 0x504c5331;

	final String id;
	final String name;
	final int currentIndex;
	final long position;
	final int mode;
	final int flags;
	final List<AudioItem> items;

	private Playlist(final String id, final String name, final int currentIndex, final long position,
			final int mode, final int flags, final List<AudioItem> items)
	{
		this.id = id;
		this.name = name;
		this.currentIndex = currentIndex;
		this.position = position;
		this.mode = mode;
		this.flags = flags;
		// Collections.unmodifiableList wraps the list without copying it, so a caller that keeps
		// its list must pass a copy. build() passes a copy, and load() passes a list no one else
		// holds.
		this.items = Collections.unmodifiableList(items);
	}


	/**
	 * The playlist that the loader read.
	 */
	Playlist(final PlaylistLoader loader, final Context context)
	{
		// Needs a loader whose load completed; until then its playlist is null and this line
		// throws NullPointerException.
		this(loader.playlist.id, loader.playlist.name, loader.playlist.currentIndex, loader.playlist.position,
				loader.playlist.mode, loader.playlist.flags, loader.playlist.items);
	}


	/**
	 * Reads a playlist from the app's private files, or writes one with the time of saving.
	 */
	static final class PlaylistLoader
	{
		enum LoaderState
		{
			LOADING,
			SAVING,
			COMPLETED,
			CANCELLED,
			FAILED
		}

		volatile LoaderState state;
		long savedTimeMillis;
		private Playlist playlist;

		PlaylistLoader()
		{
		}


		PlaylistLoader(final Playlist playlist)
		{
			this.playlist = playlist;
		}


		/**
		 * Stops between tracks once state is set to CANCELLED from outside. A missing file throws
		 * FileNotFoundException; a truncated or foreign one an IOException, with state FAILED.
		 */
		void load(final Context context, final String filename) throws IOException
		{
			// This replaces any earlier CANCELLED, so only a cancel made during the read takes
			// effect. openFileInput fails before the try, so a missing file leaves state at
			// LOADING.
			state = LoaderState.LOADING;
			final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try
			{
				if (in.readInt() != MAGIC)
				{
					throw new IOException("Not a playlist file: " + filename);
				}
				final long savedTime = in.readLong();
				final String id = in.readUTF();
				final String name = in.readUTF();
				final int currentIndex = in.readInt();
				final long position = in.readLong();
				final int mode = in.readInt();
				final int flags = in.readInt();
				final List<AudioItem> items = new ArrayList<>();
				// A zero or negative count reads no tracks. A count larger than the tracks present
				// reaches end of file and fails with EOFException.
				for (int count = in.readInt(); (count > 0) && !isCancelled(); count--)
				{
					items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				// On cancel nothing is kept and nothing is thrown: playlist and savedTimeMillis
				// keep their earlier values and state stays CANCELLED, so callers must check
				// state.
				if (!isCancelled())
				{
					playlist = new Playlist(id, name, currentIndex, position, mode, flags, items);
					savedTimeMillis = savedTime;
					state = LoaderState.COMPLETED;
				}
			} catch (final IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			} finally
			{
				in.close();
			}
		}


		/**
		 * Needs a loader built with a playlist. writeUTF throws on a null string or on one whose
		 * modified UTF-8 form exceeds 65535 bytes.
		 */
		void write(final DataOutputStream out) throws IOException
		{
			out.writeInt(MAGIC);
			out.writeLong(System.currentTimeMillis());
			out.writeUTF(playlist.id);
			out.writeUTF(playlist.name);
			out.writeInt(playlist.currentIndex);
			out.writeLong(playlist.position);
			out.writeInt(playlist.mode);
			out.writeInt(playlist.flags);
			out.writeInt(playlist.items.size());
			for (final AudioItem item : playlist.items)
			{
				out.writeUTF(item.file);
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				out.writeUTF(item.type);
			}
		}


		boolean isCancelled()
		{
			return (state == LoaderState.CANCELLED);
		}
	}


	/**
	 * Builds a playlist of the given id and name from parallel arrays of tracks.
	 */
	static final class PlaylistExpander
	{
		enum PlaylistExpanderState
		{
			PENDING,
			EXPANDING,
			COMPLETED,
			CANCELLED
		}

		volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
		int currentIndex;
		long position;
		int mode;
		int flags;
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();

		PlaylistExpander(final String id, final String name)
		{
			this.id = id;
			this.name = name;
		}


		/**
		 * All four arrays are read at the same index, so each must be at least as long as files.
		 * State becomes EXPANDING only when not cancelled, so a cancel is never overwritten.
		 */
		PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] typeTokens)
		{
			if (!isCancelled())
			{
				state = PlaylistExpanderState.EXPANDING;
			}
			for (int i = 0; (i < files.length) && !isCancelled(); i++)
			{
				items.add(new AudioItem(files[i], titles[i], descriptions[i], typeTokens[i]));
			}
			return (this);
		}


		/**
		 * Returns null once cancelled.
		 */
		Playlist build()
		{
			if (isCancelled())
			{
				return (null);
			}
			state = PlaylistExpanderState.COMPLETED;
			// Copying means tracks added after build never reach the returned playlist.
			// currentIndex, position, mode and flags are 0 unless set on the expander first.
			return (new Playlist(id, name, currentIndex, position, mode, flags, new ArrayList<>(items)));
		}


		void cancel()
		{
			state = PlaylistExpanderState.CANCELLED;
		}


		boolean isCancelled()
		{
			return (state == PlaylistExpanderState.CANCELLED);
		}
	}
}
