package com.soltazo.weapon;

/**
 * Forwards a loaded track to the player and keeps the error text for the two error codes it cares
 * about.
 */
final class Audioplayer_1603886609_a10e1accb2_StreamInfoListener implements TrackLoader.Listener {
	
	final Audioplayer_1603886609_a10e1accb2 player;
	
	final AudioItem item;

	 Audioplayer_1603886609_a10e1accb2_StreamInfoListener(Audioplayer_1603886609_a10e1accb2 player, AudioItem item)
    {
    	this.player = player;
		this.item = item;
    }

	@Override
	public final void onTrackLoaded(ShoutcastInfo result)
    {
		// A loaded track goes straight to the player; only the error path posts through the
		// handler.
		player.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError(String url, int status)
    {
        // Only codes -3 and -1 keep the error text (the stream's address); other codes are not
        // kept. Each shows the item's own title and description.
        if(status == -3 || status == -1)
            player.lastBadStreamUri = url;
        // Posting runs the display on the handler's thread, not the caller's.
        player.handler.post(new Audioplayer_1603886609_a10e1accb2_ItemDetailsDisplay(player, item));
    }
}
