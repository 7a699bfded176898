package com.bririzo.newdiamondmp3;

final class Audio249810$16
	implements ItemLoader.ItemLoadListener
{
	final Audio249810 audio;
	final AudioItem item;

	Audio249810$16(Audio249810 a, AudioItem audioitem) {
		audio = a;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult) {
		audio.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onFailure(String s, int i) {
		// Only failure codes -3 and -1 keep the returned text; other codes are ignored.
		switch(i) {
		case -3:
		case -1:
			audio.lastBadHtml = s;
			break;
		}
	}
}
