package com.soltazo.weapon;

// Fills in and shows the track info dialog once the track details are known
final class MainPlayer$16 implements Callback {
	final MainPlayer this$0;
	final AudioItem val$item;

	MainPlayer$16(final MainPlayer activity, final AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2, the info dialog, is shown.
		this$0.removeDialog(3);
		MainPlayer.access$4600(this$0);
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
		MainPlayer.access$4400(this$0);
		// The flag is set before showDialog so that building the dialog can see an info display is
		// in progress.
		this$0.showingTrackInfo = true;
		MainPlayer.access$4800(this$0);
		this$0.showDialog(2);
	}
}
