package com.soltazo.weapon;

// Receives the outcome of loading the track of the given item
final class MainPlayer$15 implements TrackLoader.Listener {
	final MainPlayer this$0;
	final AudioItem val$item;

	MainPlayer$15(final MainPlayer activity, final AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onLoaded(TrackLoadResult result) {
		MainPlayer.access$2700(this$0, val$item, result);
	}

	/**
	 * Statuses -3 and -1 record the url as the last bad page; other failures are ignored.
	 */
	@Override
	public final void onFailed(String url, int status) {
		if (status == -3 || status == -1) {
			this$0.lastBadHtml = url;
		}
	}
}
