package com.bririzo.newdiamondmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
		// Only the first descriptor is read; any others passed are ignored and stay open.
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// extractMetadata returns null when the file has no title tag. The finally block still
			// runs after this value is taken.
			return titleResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		}
		catch (RuntimeException ex) {
			ex.printStackTrace();
			return LoadResult.empty();
		}
		finally {
			// release() declares IOException only from API 29 on.
			try {
				retriever.release();
			}
			catch (Exception ignored) {
			}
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
