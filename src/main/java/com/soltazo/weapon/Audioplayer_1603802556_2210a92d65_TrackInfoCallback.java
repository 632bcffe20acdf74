/*
 * Callback run when a track-info lookup returns. It dismisses dialog 3, clears the owner's
 * trackInfoTask, fills the owner's track-info fields from the item and the lookup, resets the
 * scroll, sets showingTrackInfo, clears pendingTrackItem and shows dialog 2.
 */
package com.soltazo.weapon;

final class Audioplayer_1603802556_2210a92d65_TrackInfoCallback implements TrackInfoCallback
{
    final Audioplayer_1603802556_2210a92d65 owner;
    final AudioItem item;

    Audioplayer_1603802556_2210a92d65_TrackInfoCallback(Audioplayer_1603802556_2210a92d65 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with blank artist, album and year.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        // The flag is set before the pending item is cleared and before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
