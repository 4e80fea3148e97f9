/*
 * Holds a stream's name and title as two final strings, set once by the constructor.
 */
package com.teldatro.mrajih.androapp2020;

/**
 * What a stream's server tells of it: its name (icy-name) and the StreamTitle of its first
 * metadata block. Either is empty when the server gives none.
 */
final class StreamMetadata
{
	final String name;
	final String streamTitle;

	StreamMetadata(final String name, final String streamTitle)
	{
		this.name = name;
		this.streamTitle = streamTitle;
	}
}
