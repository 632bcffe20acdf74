package com.soltazo.weapon;

import android.widget.Toast;

// Tells the user that the track info could not be fetched
final class Audioplayer_1603802557_b71183d7c4_TrackInfoFailure implements Runnable {
	final Audioplayer_1603802557_b71183d7c4 activity;

	Audioplayer_1603802557_b71183d7c4_TrackInfoFailure(final Audioplayer_1603802557_b71183d7c4 activity) {
		this.activity = activity;
	}

	/**
	 * Toast.makeText needs a thread with a Looper, so this must run on one.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay open behind the toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
