package com.bririzo.newdiamondmp3;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the song title from an asset file's own metadata.
 */
public class AssetMetadataTask
	extends MetadataTask<AssetFileDescriptor>
{
	public AssetMetadataTask(ResultCallback<LoadResult> callback) {
		super(callback);
	}

	@Override
	protected LoadResult doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		try {
			return retrieveTitle(retriever ->
					retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
		}
		finally {
			// The activity opened the descriptor for this task alone. A failed close changes
			// nothing for the result.
			try {
				afd.close();
			}
			catch (Exception ignored) {
			}
		}
	}
}
