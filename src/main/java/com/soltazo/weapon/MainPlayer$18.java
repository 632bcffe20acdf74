package com.soltazo.weapon;

import android.widget.Toast;

// Tells the user that the track info could not be fetched
final class MainPlayer$18 implements Runnable {
	final Audioplayer_1603802557_b71183d7c4 this$0;

	MainPlayer$18(final Audioplayer_1603802557_b71183d7c4 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay open behind the toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
