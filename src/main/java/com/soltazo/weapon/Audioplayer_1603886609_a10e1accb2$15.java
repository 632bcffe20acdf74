package com.soltazo.weapon;

/**
 * Forwards a loaded track to the player and keeps the error text for the two error codes it cares
 * about.
 */
final class Audioplayer_1603886609_a10e1accb2$15 implements TrackLoader.Listener {
	
	final Audioplayer_1603886609_a10e1accb2 player;
	
	final AudioItem item;

	 Audioplayer_1603886609_a10e1accb2$15(Audioplayer_1603886609_a10e1accb2 audioplayer, AudioItem audioitem)
    {
    	player = audioplayer;
		item = audioitem;
    }

	@Override
	public final void onTrackLoaded(ShoutcastInfo trackloadresult)
    {
		player.showTrackInfo(item, trackloadresult);
    }

    @Override
    public final void onLoadError(String s, int j)
    {
        // Only codes -3 and -1 keep the error text (the stream's address); other codes are not
        // kept. Each shows the item's own title and description.
        if(j == -3 || j == -1)
            player.lastBad7Html = s;
        player.handler.post(new Audioplayer_1603886609_a10e1accb2$17(player, item));
    }
}
