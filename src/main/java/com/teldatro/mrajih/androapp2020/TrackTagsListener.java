/*
 * Callback that receives a track's tags once they are read.
 */
package com.teldatro.mrajih.androapp2020;

interface TrackTagsListener
{
	/**
	 * Called on the main thread; tags is null when the file has none.
	 */
	void onTagsLoaded(TrackTags tags);
}
