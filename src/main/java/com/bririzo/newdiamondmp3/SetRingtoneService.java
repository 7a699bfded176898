/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the track, the
 * playlist folder and a RingtoneManager type from the extras and hands them to setSound. setSound
 * maps the type to a public folder and a media store flag column, has copyTrack write the file
 * there, swaps in a new media store row for that path and sets its URI as the type's default. A
 * false return or a thrown IOException or RuntimeException ends in ERROR.
 */
package com.bririzo.newdiamondmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the shared folder for ringtones, notifications or alarms, adds it to the
 * media store as that kind of sound and makes it the default one. Broadcasts RINGTONE_SET when
 * done, ERROR when any step fails.
 */
public class SetRingtoneService
	extends IntentService
{
	private static final String AUDIO_ITEM = "com.bririzo.newdiamondmp3.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER = "com.bririzo.newdiamondmp3.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = "com.bririzo.newdiamondmp3.SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_SET = "com.bririzo.newdiamondmp3.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.bririzo.newdiamondmp3.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays false unless setSound returns true, so a null intent, a missing item or an
		// exception all end in ERROR.
		boolean done = false;
		try {
			if (intent != null) {
				AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
				String folder = intent.getStringExtra(AUDIO_FOLDER);
				// -1 matches none of the three RingtoneManager types, so a missing type makes
				// setSound return false.
				int type = intent.getIntExtra(RINGTONE_TYPE, -1);
				if (item != null) {
					done = setSound(item, folder, type);
				}
			}
		}
		catch (IOException | RuntimeException ex) {
			ex.printStackTrace();
		}
		// One broadcast goes out for every handled intent, whatever the outcome.
		Intent result = new Intent(done ? RINGTONE_SET : ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String kindColumn;
		// The type picks both the folder and the one flag column that is set true below; for
		// example TYPE_ALARM gives the Alarms directory and IS_ALARM.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
			break;
		default:
			return false;
		}

		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The folder is created if it is absent; a failed mkdirs ends the request as failed.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		String name = AudioItem.getFileName(item.uri);
		if (name.length() == 0) {
			return false;
		}
		File file = new File(dir, name);
		// The file is written before the media store row is made; an IOException here skips the
		// rest of the method.
		copyTrack(item, folder, file);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
		// All four flags are cleared first and then only kindColumn is set, so the row counts as
		// exactly one kind of sound.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		values.put(kindColumn, true);

		// A row left by an earlier copy of the same file is replaced.
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
				new String[]{file.getAbsolutePath()});
		Uri soundUri = resolver.insert(contentUri, values);
		// A null insert result reports failure but leaves the copied file on disk.
		if (soundUri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

	/** Asset tracks live in the playlist's folder; other tracks are fetched from their URL. */
	private void copyTrack(AudioItem item, String folder, File file) throws IOException {
		InputStream in;
		HttpURLConnection connection = null;
		// For an asset with folder "Audio249810" and URI "a.mp3" the path opened is
		// "Audio249810/a.mp3"; a null or empty folder opens the URI as it is.
		if (item.isAsset()) {
			String path = item.uri;
			if (folder != null && folder.length() > 0) {
				path = folder + "/" + path;
			}
			in = getAssets().open(path);
		}
		else {
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			in = connection.getInputStream();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
		catch (IOException ex) {
			// The partial file is removed before the exception reaches onHandleIntent.
			file.delete();
			throw ex;
		}
		finally {
			in.close();
			if (out != null) {
				out.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String mimeType(String name) {
		String type = null;
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			// The part after the last dot is lower-cased for the lookup, so "tone.OGG" looks up
			// "ogg"; a name with no dot, or an extension the map does not know, gives audio/mpeg.
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		}
		return type != null ? type : "audio/mpeg";
	}
}
