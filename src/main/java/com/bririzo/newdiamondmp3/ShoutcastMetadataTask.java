package com.bririzo.newdiamondmp3;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page, 7.html at the stream's host. Its body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title",
 * usually wrapped in html and body tags.
 */
public class ShoutcastMetadataTask
	extends MetadataTask<String>
{
	public ShoutcastMetadataTask(ResultCallback<LoadResult> callback) {
		super(callback);
	}

	@Override
	protected LoadResult doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uris[0]);
			// Same protocol, host and port as the stream; its path and query are dropped.
			// getPort() is -1 when the URL names no port, which keeps the protocol's default port.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// Shoutcast servers send the status page only to browsers; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any answer other than 200 gives an empty result, not an error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return LoadResult.empty();
			}
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			StringBuilder body = new StringBuilder();
			char[] buffer = new char[1024];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				body.append(buffer, 0, n);
			}
			reader.close();
			return parse(body.toString());
		}
		catch (IOException | RuntimeException ex) {
			ex.printStackTrace();
			return LoadResult.empty();
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The page's fields, or LoadResult.empty() when the page is not of that form. */
	static LoadResult parse(String page) {
		// The song title may itself hold commas, so it takes whatever follows the sixth one.
		// fromHtml drops the tags and decodes entities such as &amp; in the title.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		// Fewer than seven fields means the page is of another form.
		if (fields.length < 7) {
			return LoadResult.empty();
		}
		try {
			// For example, "12,1,30,100,9,128,Artist - Song, Live" gives 12 listeners, bitrate 128
			// and the title "Artist - Song, Live".
			int currentListeners = Integer.parseInt(fields[0].trim());
			int status = Integer.parseInt(fields[1].trim());
			int peakListeners = Integer.parseInt(fields[2].trim());
			int maxListeners = Integer.parseInt(fields[3].trim());
			int uniqueListeners = Integer.parseInt(fields[4].trim());
			int bitrate = Integer.parseInt(fields[5].trim());
			// The constructor takes status first, so the argument order differs from the page's
			// field order.
			return new LoadResult(status, currentListeners, uniqueListeners, peakListeners,
					maxListeners, bitrate, fields[6].trim());
		}
		catch (NumberFormatException ex) {
			return LoadResult.empty();
		}
	}
}
