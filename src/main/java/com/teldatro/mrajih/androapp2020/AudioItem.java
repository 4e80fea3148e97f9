/*
 * An immutable playlist entry. Only the type token decides whether it is a stream, and a null type
 * counts as not a stream.
 */
package com.teldatro.mrajih.androapp2020;

/**
 * One track of a playlist: its local file or URL, its title and description, and its type token.
 */
final class AudioItem
{
	static final String TYPE_STREAM = "stream";

	final String file;
	final String title;
	final String description;
	final String type;

	AudioItem(final String file, final String title, final String description, final String type)
	{
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}


	boolean isStream()
	{
		return (TYPE_STREAM.equals(type));
	}
}
