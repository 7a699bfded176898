package com.bririzo.newdiamondmp3;

/**
 * The state of Audio249810_PlaylistManager, stored by name in its shared preferences and sent
 * in its broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * The names are stored in preferences and sent in broadcasts, so renaming a constant changes
	 * persisted and broadcast values.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
