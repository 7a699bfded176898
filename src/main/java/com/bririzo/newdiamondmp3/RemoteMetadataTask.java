package com.bririzo.newdiamondmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the song title from a remote file's own metadata.
 */
public class RemoteMetadataTask
	extends MetadataTask<String>
{
	public RemoteMetadataTask(ResultCallback<LoadResult> callback) {
		super(callback);
	}

	@Override
	protected LoadResult doInBackground(String... uris) {
		// A new retriever is made for each call and released in finally, even when reading fails.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers is the one that reads a network URI.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return titleResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		}
		catch (RuntimeException ex) {
			ex.printStackTrace();
			// Any failure to read the source gives an empty result, so the callback never sees the
			// exception.
			return LoadResult.empty();
		}
		finally {
			// release() declares IOException only from API 29 on.
			try {
				retriever.release();
			}
			catch (Exception ignored) {
			}
		}
	}
}
