/*
 * Hands a loaded result for one item to the activity's track-info display. On failure it keeps the
 * text in lastBadHtml, but only for codes -3 and -1.
 */
package com.bririzo.newdiamondmp3;

final class Audio249810$16
	implements ItemLoader.ItemLoadListener
{
	final Audio249810 audio;
	final AudioItem item;

	Audio249810$16(Audio249810 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String text, int code) {
		switch(code) {
		case -3:
		case -1:
			audio.lastBadHtml = text;
			break;
		}
	}
}
