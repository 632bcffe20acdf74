package com.soltazo.weapon;

import android.widget.Toast;

final class AudioplayerActivity$18 implements Runnable {
		final Audioplayer_1603802555_6ab8e6edae this$0;

		AudioplayerActivity$18(Audioplayer_1603802555_6ab8e6edae this$0) {
        this.this$0 = this$0;
      }

		@Override
		public final void run() {
			// Dialog 3 is closed before the toast, so it does not stay open after the failure.
			this$0.removeDialog(3);
	    Toast.makeText(this$0, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
}
	}
