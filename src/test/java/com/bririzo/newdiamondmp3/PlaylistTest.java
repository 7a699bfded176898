/*
 * Checks Playlist.next and previous at the ends of a three-track list under each repeat mode,
 * first in sequential order and then in a shuffle order fixed by the test. next takes an
 * AdvanceMode, and the results show that MANUAL and AUTOMATIC differ only under ONE_TRACK.
 */
package com.bririzo.newdiamondmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Builds A, B and C with repeat and shuffle modes set on the builder before build().
	 */
	private static Playlist threeTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Audio249810/p", "p");
		// Parallel arrays: index i of each gives track i's URI, title, empty third field and type
		// name.
		b.addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
			new String[] {"", "", ""}, new String[] {"ASSET", "REMOTE", "LIVE_STREAM"});
		b.repeatMode = repeat;
		b.shuffleMode = shuffle;
		return b.build();
	}

	@Test public void nextAndPreviousAtTheEndsUnderEachRepeatMode() {
		Playlist off = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		assertTrue(off.next(Playlist.AdvanceMode.MANUAL));      // no current track: the first
		assertEquals(0, off.getCurrentIndex());
		// At the first track with repeat off, previous fails and leaves the index at 0.
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(2);
		// At the last track with repeat off, both advance modes fail and the index stays 2.
		assertFalse(off.next(Playlist.AdvanceMode.AUTOMATIC));
		assertFalse(off.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(2, off.getCurrentIndex());

		Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: next goes 2 to 0 and previous goes 0 back to 2.
		assertTrue(all.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());

		Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
		one.setCurrentIndex(1);
		assertTrue(one.next(Playlist.AdvanceMode.AUTOMATIC));   // the track repeats
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.next(Playlist.AdvanceMode.MANUAL));      // the user moves on
		assertEquals(2, one.getCurrentIndex());
		assertFalse(one.next(Playlist.AdvanceMode.MANUAL));     // and stops at the end
	}

	@Test public void shufflingWalksTheShuffleOrder() {
		Playlist p = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
		// The generated order is a permutation of 0, 1 and 2, checked on a sorted copy.
		List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
		Collections.sort(sorted);
		assertEquals(Arrays.asList(0, 1, 2), sorted);

		// A fixed order replaces the random one so the steps are known: positions 0, 1 and 2 hold
		// tracks 2, 0 and 1.
		p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		p.setCurrentIndex(2);
		// Track 2 is first in the order, so next gives track 0, then track 1.
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(1, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));    // end of the order, repeat OFF
		// Back one place in the order, from track 1 to track 0.
		assertTrue(p.previous());
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(1);
		// Track 1 is last in the order, so with ALL_TRACKS next wraps to the order's first entry,
		// track 2.
		assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());                  // wraps to the order's start
	}
}
