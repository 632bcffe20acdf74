/*
 * Runnable, posted to player.handler when a stream lookup fails, that closes the lookup dialog and
 * opens the track info dialog with only the item's own title and description.
 */
package com.soltazo.weapon;

final class Audioplayer_1603886609_a10e1accb2_ItemDetailsDisplay implements Runnable {
	
	final Audioplayer_1603886609_a10e1accb2 player;
	
	final AudioItem item;

	 Audioplayer_1603886609_a10e1accb2_ItemDetailsDisplay(Audioplayer_1603886609_a10e1accb2 player, AudioItem item)
    {
    	this.player = player;
		this.item = item;
    }

	@Override
	public final void run()
    {
        player.removeDialog(Audioplayer_1603886609_a10e1accb2.GET_SHOUTCAST_INFO);
        player.trackInfoTask = null;
        // Here the item is cleared before the fields are filled, unlike the metadata callback.
        player.trackInfoItem = null;
        player.trackInfoTitle = item.title;
        // Artist, album, year and stream fields are blanked and the scroll is reset to the top, so
        // nothing from an earlier item remains.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1603886609_a10e1accb2.SHOW_TRACK_INFO);
    }
}
