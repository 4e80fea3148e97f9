package com.teldatro.mrajih.androapp2020;

import android.widget.Toast;

final class Audio616597$19 implements Runnable
{
	final Audio616597 this$0;

	Audio616597$19(Audio616597 audio)
	{
		this.this$0 = audio;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Dismisses dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
