/*
 * Plays soundboard audio through the AudioService base class. onStartCommand maps each action
 * string to a base-class operation, and onPrepared marks the state as Playing, updates the
 * notification and starts output. It asks for AUDIOFOCUS_GAIN, with AUDIOFOCUS_GAIN_TRANSIENT as
 * the fallback gain. A PLAY request that arrives while a sound is playing first seeks the player
 * back to 0. The playback callbacks are left empty.
 */
package com.bririzo.newdiamondmp3;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * A service that plays audio for the soundboard.
 */
public class SoundboardService extends AudioService {

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		// With a track titled "Horn", the notification reads "Horn (" followed by the playing
		// string and ")".
		setNotificationText(getTrackTitle()
				+ " ("
				+ getString(R.string.audio_notification_playing)
				+ ")");
		startPlaying();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent does nothing, and an action that matches none of the constants below falls
		// through every branch without effect.
		if (intent != null) {
			final String action = intent.getAction();
			if (SoundboardService.PLAY_ACTION.equals(action)) {
				playIntent(intent);
			} else if (SoundboardService.PAUSE_ACTION.equals(action)) {
				pause(true);
			} else if (SoundboardService.SKIP_ACTION.equals(action)) {
				skip();
			} else if (SoundboardService.STOP_ACTION.equals(action)) {
				stop();
			} else if (SoundboardService.REWIND_ACTION.equals(action)) {
				rewind();
			} else if (SoundboardService.URL_ACTION.equals(action)) {
				playUrl(intent);
			} else if (SoundboardService.PLAY_IF_PAUSED_ACTION.equals(action)) {
				playIfPaused(intent);
			} else if (SoundboardService.PAUSE_IF_PLAYING_ACTION
					.equals(action)) {
				pauseIfPlaying();
			}
		}

		// If the system kills the service, it is not recreated to receive a null intent.
		return START_NOT_STICKY;
	}

	@Override
	final void requestAudioFocus() {
		// Requests the audio focus only once; after a successful request the mode stays ACQUIRED and
		// later calls do nothing.
		if ((serviceMode != ServiceMode.ACQUIRED)
				&& audioFocus != null) {
			// If the request fails, serviceMode is left unchanged, so the next call tries again.
			if (audioFocus.request(AudioManager.STREAM_MUSIC)) {
				serviceMode = ServiceMode.ACQUIRED;
			}
		}
	}

	@Override
	public final String getPlayAction() {
		return PLAY_ACTION;
	}

	@Override
	public final String getPauseAction() {
		return PAUSE_ACTION;
	}

	@Override
	public final String getStopAction() {
		return STOP_ACTION;
	}

	@Override
	public final String getSkipAction() {
		return SKIP_ACTION;
	}

	@Override
	public final String getRewindAction() {
		return REWIND_ACTION;
	}

	/**
	 * Intents sent to this service must use exactly these strings, because onStartCommand compares
	 * them with equals.
	 */
	public static final String PLAY_ACTION = "com.bririzo.newdiamondmp3.soundboard.action.PLAY";
	public static final String PAUSE_ACTION = "com.bririzo.newdiamondmp3.soundboard.action.PAUSE";
	public static final String SKIP_ACTION = "com.bririzo.newdiamondmp3.soundboard.action.SKIP";
	public static final String STOP_ACTION = "com.bririzo.newdiamondmp3.soundboard.action.STOP";
	public static final String REWIND_ACTION = "com.bririzo.newdiamondmp3.soundboard.action.REWIND";
	public static final String URL_ACTION = "com.bririzo.newdiamondmp3.soundboard.action.URL";
	public static final String PLAY_IF_PAUSED_ACTION = "com.bririzo.newdiamondmp3.soundboard.action.PLAY_IF_PAUSED";
	public static final String PAUSE_IF_PLAYING_ACTION = "com.bririzo.newdiamondmp3.soundboard.action.PAUSE_IF_PLAYING";

	@Override
	final int getFocusGain() {
		return AudioManager.AUDIOFOCUS_GAIN;
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackReset() {
	}

	@Override
	final void playIntent(Intent intent) {

		// Restart from the beginning when a sound is already playing
		if (playbackState == PlaybackState.Playing) {

			if (player != null) {
				// If the player cannot seek, the sound is not rewound and super.playIntent runs
				// anyway.
				if (player.supports(PlaybackController.SeekCommand.SEEK_TO)) {
					player.seekTo(0);
				}
			}
		}

		super.playIntent(intent);
	}

	@Override
	protected final void onTrackChanged(String trackName) {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onProgressUpdate(String name, long value) {
	}

	@Override
	final int getFallbackFocusGain() {
		// A transient gain is requested when the base class falls back from the full gain returned
		// by getFocusGain.
		return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
	}

	@Override
	protected final void onPlaybackSkipped() {
	}

}
