package com.soltazo.weapon;

/**
 * Posted to the activity's handler when loading stream info fails, so dialog 2 is rebuilt from
 * only the item's title and description.
 */
final class Audioplayer_1603802555_6ab8e6edae_ItemDetailsDisplay implements Runnable {
        final Audioplayer_1603802555_6ab8e6edae activity;

        final AudioItem item;

        Audioplayer_1603802555_6ab8e6edae_ItemDetailsDisplay(Audioplayer_1603802555_6ab8e6edae activity,AudioItem item) {
        this.activity = activity;
        this.item = item;
      }

    @Override
    public final void run() {
        // Same display as the track-info callback with no info, but the task and item are cleared
        // before the fields are set.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;

    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The scroll offset restarts at zero so each item's details are shown from the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
