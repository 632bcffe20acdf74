package com.soltazo.weapon;

final class AudioplayerActivity$17 implements Runnable {
        final AudioplayerActivity this$0;

        final AudioItem val$item;

        AudioplayerActivity$17(AudioplayerActivity this$0,AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
      }

    @Override
    public final void run() {
        // Same display as the track-info callback with no info, but the accessor calls come before
        // the fields are set.
        this$0.removeDialog(3);
        AudioplayerActivity.access$4600(this$0);
        AudioplayerActivity.access$4800(this$0);

    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    AudioplayerActivity.access$4400(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
