package com.soltazo.weapon;

final class Audioplayer_1603802556_2210a92d65$17 implements Runnable
{
    final Audioplayer_1603802556_2210a92d65 owner;
    final AudioItem item;

    Audioplayer_1603802556_2210a92d65$17(Audioplayer_1603802556_2210a92d65 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1603802556_2210a92d65.access$4600(owner);

        // Unlike $16, access$4800 is called before the fields are filled in and before
        // showingTrackInfo is set.
        Audioplayer_1603802556_2210a92d65.access$4800(owner);

        owner.trackInfoTitle = item.title;
        // No track info is available on this path, so only the item's title and description are
        // shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audioplayer_1603802556_2210a92d65.access$4400(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
