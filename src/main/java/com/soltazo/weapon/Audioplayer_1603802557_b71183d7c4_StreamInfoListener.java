package com.soltazo.weapon;

// Receives the outcome of loading the track of the given item
final class Audioplayer_1603802557_b71183d7c4_StreamInfoListener implements TrackLoader.Listener {
	/**
	 * The activity that receives the result or error for this item.
	 */
	final Audioplayer_1603802557_b71183d7c4 activity;
	final AudioItem item;

	Audioplayer_1603802557_b71183d7c4_StreamInfoListener(final Audioplayer_1603802557_b71183d7c4 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo result) {
		// A loaded track is handed straight to the activity, while the error path posts through
		// the activity's handler.
		activity.showTrackInfo(item, result);
	}

	/**
	 * Statuses -3 and -1 record the url as the last bad page; other failures are not recorded. Each
	 * shows the details the item itself holds.
	 */
	@Override
	public final void onLoadError(String url, int status) {
		if (status == -3 || status == -1) {
			activity.lastBadStreamUri = url;
		}
		// The display is posted through the handler, so it runs on that handler's thread, not the
		// caller's.
		activity.handler.post(new Audioplayer_1603802557_b71183d7c4_ItemDetailsDisplay(activity, item));
	}
}
