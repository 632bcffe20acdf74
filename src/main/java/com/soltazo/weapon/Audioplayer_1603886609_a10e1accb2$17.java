package com.soltazo.weapon;

/**
 * Shows the info dialog with only the title and description, all other fields blanked.
 */
final class Audioplayer_1603886609_a10e1accb2$17 implements Runnable {
	
	final Audioplayer_1603886609_a10e1accb2 player;
	
	final AudioItem item;

	 Audioplayer_1603886609_a10e1accb2$17(Audioplayer_1603886609_a10e1accb2 audioplayer, AudioItem audioitem)
    {
    	player = audioplayer;
		item = audioitem;
    }

	@Override
	public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1603886609_a10e1accb2.access$4600(player);
        // Here the same helper runs before the fields are filled, unlike the metadata callback.
        Audioplayer_1603886609_a10e1accb2.access$4800(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1603886609_a10e1accb2.access$4400(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
