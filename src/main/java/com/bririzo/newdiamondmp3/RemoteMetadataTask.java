package com.bririzo.newdiamondmp3;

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
		// The form with headers is the one that reads a network URI.
		return retrieveTitle(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
	}
}
