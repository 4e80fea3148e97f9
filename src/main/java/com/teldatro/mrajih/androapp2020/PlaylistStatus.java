/*
 * Names each stage of loading, expanding and saving a playlist, together with its outcomes.
 */
package com.teldatro.mrajih.androapp2020;

/**
 * Where the playlist manager stands; stored by name in shared preferences.
 */
enum PlaylistStatus
{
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
