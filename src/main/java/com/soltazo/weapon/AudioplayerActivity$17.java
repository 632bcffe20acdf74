package com.soltazo.weapon;

final class AudioplayerActivity$17 implements Runnable {
        final Audioplayer_1603802555_6ab8e6edae this$0;

        final AudioItem val$item;

        AudioplayerActivity$17(Audioplayer_1603802555_6ab8e6edae this$0,AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
      }

    @Override
    public final void run() {
        // Same display as the track-info callback with no info, but the task and item are cleared
        // before the fields are set.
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
