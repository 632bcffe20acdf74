/*
 * Fills the player's track info fields from a metadata result for one item, then opens the track
 * info dialog.
 */
package com.soltazo.weapon;

final class Audioplayer_1603886609_a10e1accb2_TrackInfoCallback implements TrackInfoCallback {
	
	final Audioplayer_1603886609_a10e1accb2 player;
	
	final AudioItem item;

	 Audioplayer_1603886609_a10e1accb2_TrackInfoCallback(Audioplayer_1603886609_a10e1accb2 player, AudioItem item)
    {
    	this.player = player;
		this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The lookup dialog is dismissed before the track info opens, so both never show at once.
        player.removeDialog(Audioplayer_1603886609_a10e1accb2.GET_SHOUTCAST_INFO);
        player.trackInfoTask = null;
        player.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank; the title
        // and description always come from the item.
        if(trackInfo != null)
        {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // The scroll is reset so that each new result opens at the top.
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.trackInfoItem = null;
        player.showDialog(Audioplayer_1603886609_a10e1accb2.SHOW_TRACK_INFO);
    }
}
