package com.bririzo.newdiamondmp3;

import android.widget.Toast;

final class Audio249810$19
	implements Runnable
{
	final Audio249810 audio;

	Audio249810$19(Audio249810 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The progress dialog is closed before the toast appears, so the failure does not leave it
		// open.
		audio.removeDialog(Audio249810.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
