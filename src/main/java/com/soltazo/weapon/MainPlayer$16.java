package com.soltazo.weapon;

// Fills in and shows the track info dialog once the track details are known
final class MainPlayer$16 implements Callback {
	final Audioplayer_1603802557_b71183d7c4 this$0;
	final AudioItem val$item;

	MainPlayer$16(final Audioplayer_1603802557_b71183d7c4 activity, final AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2, the info dialog, is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		// With no track info the fields are cleared, so the dialog shows no details left from an
		// earlier track.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		// The flag is set before showDialog so that building the dialog can see an info display is
		// in progress.
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}
}
