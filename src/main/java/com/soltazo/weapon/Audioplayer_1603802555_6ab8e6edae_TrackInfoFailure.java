/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be got; it
 * changes none of the activity's track-info fields.
 */
package com.soltazo.weapon;

import android.widget.Toast;

final class Audioplayer_1603802555_6ab8e6edae_TrackInfoFailure implements Runnable {
		final Audioplayer_1603802555_6ab8e6edae activity;

		Audioplayer_1603802555_6ab8e6edae_TrackInfoFailure(Audioplayer_1603802555_6ab8e6edae activity) {
        this.activity = activity;
      }

		@Override
		public final void run() {
			activity.removeDialog(3);
	    Toast.makeText(activity, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
}
	}
