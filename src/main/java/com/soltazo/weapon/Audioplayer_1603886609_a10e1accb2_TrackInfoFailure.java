/*
 * Runnable that closes the lookup dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.soltazo.weapon;

import android.widget.Toast;

final class Audioplayer_1603886609_a10e1accb2_TrackInfoFailure implements Runnable {
	
	final Audioplayer_1603886609_a10e1accb2 player;

	 Audioplayer_1603886609_a10e1accb2_TrackInfoFailure(Audioplayer_1603886609_a10e1accb2 player)
    {
    	this.player = player;
    }

	@Override
	public final void run()
    {
        player.removeDialog(Audioplayer_1603886609_a10e1accb2.GET_SHOUTCAST_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
