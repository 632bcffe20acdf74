package com.soltazo.weapon;

// Receives the outcome of loading the track of the given item
final class MainPlayer$15 implements TrackLoader.Listener {
	final Audioplayer_1603802557_b71183d7c4 this$0;
	final AudioItem val$item;

	MainPlayer$15(final Audioplayer_1603802557_b71183d7c4 activity, final AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo result) {
		this$0.showTrackInfo(val$item, result);
	}

	/**
	 * Statuses -3 and -1 record the url as the last bad page; other failures are not recorded. Each
	 * shows the details the item itself holds.
	 */
	@Override
	public final void onLoadError(String url, int status) {
		if (status == -3 || status == -1) {
			this$0.lastBadHtml = url;
		}
		this$0.handler.post(new MainPlayer$17(this$0, val$item));
	}
}
