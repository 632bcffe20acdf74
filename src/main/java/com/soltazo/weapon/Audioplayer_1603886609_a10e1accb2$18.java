package com.soltazo.weapon;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audioplayer_1603886609_a10e1accb2$18 implements Runnable {
	
	final Audioplayer_1603886609_a10e1accb2 player;

	 Audioplayer_1603886609_a10e1accb2$18(Audioplayer_1603886609_a10e1accb2 audioplayer)
    {
    	player = audioplayer;
    }

	@Override
	public final void run()
    {
        player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
