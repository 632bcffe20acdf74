package com.soltazo.weapon;

// Shows the track info dialog with only the details the item itself holds
final class MainPlayer$17 implements Runnable {
	final MainPlayer this$0;
	final AudioItem val$item;

	MainPlayer$17(final MainPlayer activity, final AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		MainPlayer.access$4600(this$0);
		MainPlayer.access$4800(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		MainPlayer.access$4400(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
