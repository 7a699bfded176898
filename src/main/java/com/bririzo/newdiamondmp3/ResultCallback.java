package com.bririzo.newdiamondmp3;

/**
 * Receives the result of a background load, on the main thread.
 */
public interface ResultCallback<T>
{
	/**
	 * T is the result type; the metadata tasks use LoadResult.
	 */
	void onLoadComplete(T result);
}
