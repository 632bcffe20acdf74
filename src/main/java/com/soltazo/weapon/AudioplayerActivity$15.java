package com.soltazo.weapon;

/** Receives the track loading results for an audio item. */

final class AudioplayerActivity$15 implements TrackLoader.Listener {
    final AudioplayerActivity this$0;

    final AudioItem val$item;

    AudioplayerActivity$15(AudioplayerActivity this$0,AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
      }

    @Override
    public final void onTrackLoaded(TrackLoadResult r) {
            // Hands the result to the activity through its synthetic accessor, together with the
            // item this listener was made for.
            AudioplayerActivity.access$2700(this$0,val$item, r);
    }

    @Override
    public final void onLoadError(String html,int error) {
        // Only error codes -3 and -1 keep the returned HTML on the activity; other errors are
        // ignored.
        if (error == -3
                || error == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
