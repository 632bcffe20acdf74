/*
 * Receives the tags fetched for one audio item and copies them onto the activity's track-info
 * fields, then removes dialog 3 and shows dialog 2. Artist, album and year come from the result,
 * or are empty when it is null; title and description always come from the item, and the Shoutcast
 * text is always blanked.
 */
package com.soltazo.weapon;

final class Audioplayer_1603802555_6ab8e6edae_TrackInfoCallback implements TrackInfoCallback {
  final Audioplayer_1603802555_6ab8e6edae activity;

  final AudioItem item;


  Audioplayer_1603802555_6ab8e6edae_TrackInfoCallback(Audioplayer_1603802555_6ab8e6edae activity , AudioItem item) {
        this.activity = activity;
        this.item = item;
      }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.title;
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Resets the scroll offset, so each new display starts at zero.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.trackInfoItem = null;

    // Display it without delay.
    activity.showDialog(2);
  }
}
