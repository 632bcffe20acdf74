package com.soltazo.weapon;

final class AudioplayerActivity$16 implements Callback {
  final Audioplayer_1603802555_6ab8e6edae this$0;

  final AudioItem val$item;


  AudioplayerActivity$16(Audioplayer_1603802555_6ab8e6edae this$0 , AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
      }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2, the track info, is shown.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = val$item.title;
    if (info != null) {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.trackInfoItem = null;

    // Display it without delay.
    this$0.showDialog(2);
  }
}
