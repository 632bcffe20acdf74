package com.soltazo.weapon;

/**
 * Posted by the stream-info listener when loading fails; it shows dialog 2 using only the item's
 * title and description, with the other fields empty.
 */
final class Audioplayer_1603802556_2210a92d65_ItemDetailsDisplay implements Runnable
{
    final Audioplayer_1603802556_2210a92d65 owner;
    final AudioItem item;

    Audioplayer_1603802556_2210a92d65_ItemDetailsDisplay(Audioplayer_1603802556_2210a92d65 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The task is cleared first, so nothing is left recorded as running once the dialog is
        // shown.
        owner.trackInfoTask = null;

        // Unlike the track-info callback, the pending item is cleared before the fields are filled in and before
        // showingTrackInfo is set.
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        // No track info is available on this path, so only the item's title and description are
        // shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Each item's details are shown from the top.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
