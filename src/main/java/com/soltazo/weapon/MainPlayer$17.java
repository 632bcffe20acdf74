package com.soltazo.weapon;

// Shows the track info dialog with only the details the item itself holds
final class MainPlayer$17 implements Runnable {
	final Audioplayer_1603802557_b71183d7c4 this$0;
	final AudioItem val$item;

	MainPlayer$17(final Audioplayer_1603802557_b71183d7c4 activity, final AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
