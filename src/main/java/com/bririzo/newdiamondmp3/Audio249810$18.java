/*
 * Shows the track-info dialog with only the item's title and description, after closing the
 * progress dialog. Artist, album, year and shoutcast stay blank.
 */
package com.bririzo.newdiamondmp3;

final class Audio249810$18
	implements Runnable
{
	final Audio249810 audio;
	final AudioItem item;

	Audio249810$18(Audio249810 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio249810.DIALOG_GETTING_TRACK_INFO);
		audio.clearTrackInfo();
		audio.disableMainActivityButtons();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Runs after all fields are assigned, so the built text matches them.
		audio.prepareTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio249810.DIALOG_TRACK_INFO);
	}
}
