package com.bririzo.newdiamondmp3;

import android.os.AsyncTask;

/**
 * Loads a track's metadata in the background and hands it to the callback on the main thread.
 * A cancelled task calls nothing back (AsyncTask then runs onCancelled, not onPostExecute).
 */
public abstract class MetadataTask<P>
	extends AsyncTask<P, Void, LoadResult>
{
	private final ResultCallback<LoadResult> callback;

	MetadataTask(ResultCallback<LoadResult> callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		// A task may be made without a callback; its result is then dropped.
		if (callback != null) {
			callback.onLoadComplete(result);
		}
	}

	/** The song title a retriever found, or LoadResult.empty() when it has none. */
	static LoadResult titleResult(String title) {
		// A blank title such as "  " counts as none; any other title is stored trimmed.
		if (title == null || title.trim().length() == 0) {
			return LoadResult.empty();
		}
		return new LoadResult(title.trim());
	}
}
