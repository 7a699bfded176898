/*
 * Shows the track-info dialog for one item once its info arrives. It closes the progress dialog
 * and resets the fields. The title and description come from the item, while artist, album and
 * year come from the info, or are blank when the info is null. It then builds the text, marks the
 * dialog as showing, disables the main buttons and opens the dialog.
 */
package com.bririzo.newdiamondmp3;

final class Audio249810$17
	implements TrackInfoListener
{
	final Audio249810 audio;
	final AudioItem item;

	Audio249810$17(Audio249810 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is closed before the info dialog opens with the new info.
		audio.removeDialog(Audio249810.DIALOG_GETTING_TRACK_INFO);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is always blank for an item's track info.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The text is built after every field is set, so it reflects the new values.
		audio.prepareTrackInfoText();
		audio.showingTrackInfo = true;
		audio.disableMainActivityButtons();
		audio.showDialog(Audio249810.DIALOG_TRACK_INFO);
	}
}
