package com.teldatro.mrajih.androapp2020;

/**
 * Shows the track info dialog for one item once its stream metadata arrives.
 */
final class Audio616597$16 implements MetadataFetcher.Listener
{
	final Audio616597 this$0;
	final AudioItem val$ai;

	Audio616597$16(Audio616597 audio, AudioItem item)
	{
		this.this$0 = audio;
		this.val$ai = item;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata metadata)
	{
		this.this$0.showTrackInfoDialog(this.val$ai, metadata);
	}

	/**
	 * A failure never shows a dialog; the url is stored only for codes -3 and -1.
	 */
	@Override
	public final void onMetadataFailed(String url, int errorCode)
	{
		// only these error codes keep the url
		if ((errorCode != -3) && (errorCode != -1))
		{
			return;
		}
		this.this$0.lastMetadataUrl = url;
	}
}
