/*
 * Posted by the stream-info listener when loading fails. It removes dialog 3, clears the pending
 * task and item, fills the track-info fields from the item's title and description only, blanking
 * artist, album, year and Shoutcast text, and then shows dialog 2.
 */
package com.soltazo.weapon;

// Shows the track info dialog with only the details the item itself holds
final class Audioplayer_1603802557_b71183d7c4_ItemDetailsDisplay implements Runnable {
	final Audioplayer_1603802557_b71183d7c4 activity;
	final AudioItem item;

	Audioplayer_1603802557_b71183d7c4_ItemDetailsDisplay(final Audioplayer_1603802557_b71183d7c4 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
