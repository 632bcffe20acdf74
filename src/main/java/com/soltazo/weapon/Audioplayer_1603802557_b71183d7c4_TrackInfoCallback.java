/*
 * Copies artist, album and year from the fetched info, or empty strings when the info is null;
 * title and description always come from the item, and the Shoutcast text is blanked. Dialog 3 is
 * removed first and dialog 2 is shown last, after the task and item references have been cleared.
 */
package com.soltazo.weapon;

// Fills in and shows the track info dialog once the track details are known
final class Audioplayer_1603802557_b71183d7c4_TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1603802557_b71183d7c4 activity;
	final AudioItem item;

	Audioplayer_1603802557_b71183d7c4_TrackInfoCallback(final Audioplayer_1603802557_b71183d7c4 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
