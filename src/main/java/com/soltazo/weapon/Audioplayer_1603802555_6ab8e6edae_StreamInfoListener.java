package com.soltazo.weapon;

/** Receives the track loading results for an audio item. */

final class Audioplayer_1603802555_6ab8e6edae_StreamInfoListener implements TrackLoader.Listener {
    final Audioplayer_1603802555_6ab8e6edae activity;

    final AudioItem item;

    /**
     * Each listener is bound to one item, so its results always go to that item's details.
     */
    Audioplayer_1603802555_6ab8e6edae_StreamInfoListener(Audioplayer_1603802555_6ab8e6edae activity,AudioItem item) {
        this.activity = activity;
        this.item = item;
      }

    @Override
    public final void onTrackLoaded(ShoutcastInfo r) {
            // Hands the result to the activity, together with the item this listener was made for.
            activity.showTrackInfo(item, r);
    }

    @Override
    public final void onLoadError(String url,int error) {
        // Only error codes -3 and -1 keep the stream's address on the activity; other errors are
        // not kept. Each shows the item's own title and description.
        if (error == -3
                || error == -1) {
            // Only the latest such address is kept; a later error with either code replaces it.
            activity.lastBadStreamUri = url;
        }
        // Posted through the handler, so the dialog changes run on the handler's thread rather
        // than on the thread that called onLoadError.
        activity.handler.post(new Audioplayer_1603802555_6ab8e6edae_ItemDetailsDisplay(activity, item));
    }
}
