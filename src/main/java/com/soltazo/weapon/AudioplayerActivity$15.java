package com.soltazo.weapon;

/** Receives the track loading results for an audio item. */

final class AudioplayerActivity$15 implements TrackLoader.Listener {
    final Audioplayer_1603802555_6ab8e6edae this$0;

    final AudioItem val$item;

    AudioplayerActivity$15(Audioplayer_1603802555_6ab8e6edae this$0,AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
      }

    @Override
    public final void onTrackLoaded(ShoutcastInfo r) {
            // Hands the result to the activity, together with the item this listener was made for.
            this$0.showTrackInfo(val$item, r);
    }

    @Override
    public final void onLoadError(String html,int error) {
        // Only error codes -3 and -1 keep the stream's address on the activity; other errors are
        // not kept. Each shows the item's own title and description.
        if (error == -3
                || error == -1) {
            this$0.lastErrorHtml = html;
        }
        this$0.handler.post(new AudioplayerActivity$17(this$0, val$item));
    }
}
