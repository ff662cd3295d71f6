/*
 * Three phases, loading, expanding and saving, each with a running value, a finished value, an
 * error value and a cancelled value.
 */
package com.prilato.hazimra3ed;

/** The states a playlist service goes through; persisted by name. */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
