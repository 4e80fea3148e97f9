package com.teldatro.mrajih.androapp2020;

/**
 * Shows the track info dialog with only the item's title and description. The tag fields left from
 * an earlier track are cleared.
 */
final class Audio616597$18 implements Runnable
{
	final Audio616597 this$0;
	final AudioItem val$ai;

	Audio616597$18(Audio616597 audio, AudioItem item)
	{
		this.this$0 = audio;
		this.val$ai = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.stopBlinking();
		this.this$0.startRefreshSpinner();
		this.this$0.trackTitle = this.val$ai.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$ai.description;
		this.this$0.refreshPlaylistView();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
