package com.teldatro.mrajih.androapp2020;

/**
 * When tags load, replaces dialog 3 with dialog 2 for this item.
 */
final class Audio616597$17 implements TrackTagsListener
{
	final Audio616597 this$0;
	final AudioItem val$ai;

	Audio616597$17(Audio616597 audio, AudioItem item)
	{
		this.this$0 = audio;
		this.val$ai = item;
	}

	@Override
	public final void onTagsLoaded(TrackTags tags)
	{
		this.this$0.removeDialog(3);
		this.this$0.stopBlinking();
		this.this$0.trackTitle = this.val$ai.title;

		if (tags != null)
		{
			this.this$0.trackArtist = tags.artist;
			this.this$0.trackAlbum = tags.album;
			this.this$0.trackYear = tags.year;
		}
		else
		{
			// Missing tags clear the fields so values from an earlier track are not shown.
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}

		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$ai.description;
		this.this$0.refreshPlaylistView();
		// Every field is set before showDialog(2) so the dialog reads this track's values.
		this.this$0.showingTrackInfo = true;
		this.this$0.startRefreshSpinner();
		this.this$0.showDialog(2);
	}
}
