/*
 * Reads the fixed 128-byte ID3v1 block at the end of a track file and keeps its artist, album and
 * year as trimmed strings. read() checks the file's length and the TAG marker first, so the
 * constructor only ever parses a real tag.
 */
package com.teldatro.mrajih.androapp2020;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The artist, album and year of a track file, from the ID3v1 tag in its last 128 bytes.
 */
final class TrackTags
{
	private static final int TAG_SIZE = 128;

	final String artist;
	final String album;
	final String year;

	private TrackTags(final byte[] tag)
	{
		// The title field (bytes 3 to 32) is skipped.
		artist = field(tag, 33, 30);
		album = field(tag, 63, 30);
		year = field(tag, 93, 4);
	}


	/**
	 * Returns null for a file without a tag; a file that can't be read throws.
	 */
	static TrackTags read(final String path) throws IOException
	{
		final RandomAccessFile file = new RandomAccessFile(path, "r");
		try
		{
			if (file.length() < TAG_SIZE)
			{
				return (null);
			}
			final byte[] tag = new byte[TAG_SIZE];
			file.seek(file.length() - TAG_SIZE);
			file.readFully(tag);
			// Example: a 300-byte file has its tag at offset 172.
			return ((tag[0] == 'T') && (tag[1] == 'A') && (tag[2] == 'G') ? new TrackTags(tag) : null);
		} finally
		{
			file.close();
		}
	}


	/**
	 * Fields are padded with zeros or spaces, which trim() drops.
	 */
	private static String field(final byte[] tag, final int offset, final int length)
	{
		// ISO-8859-1 maps every byte to one char, so no byte fails to decode.
		return (new String(tag, offset, length, StandardCharsets.ISO_8859_1).trim());
	}
}
