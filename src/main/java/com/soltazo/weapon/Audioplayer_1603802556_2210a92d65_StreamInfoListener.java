package com.soltazo.weapon;

/**
 * Routes a track loader's outcome for one item to the owner: a result goes to showTrackInfo and an
 * error goes to the item-details dialog.
 */
final class Audioplayer_1603802556_2210a92d65_StreamInfoListener implements TrackLoader.Listener
{
    final Audioplayer_1603802556_2210a92d65 owner;
    final AudioItem item;

    Audioplayer_1603802556_2210a92d65_StreamInfoListener(Audioplayer_1603802556_2210a92d65 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo result)
    {
        owner.showTrackInfo(item, result);
    }

    /**
     * Only result codes -3 and -1 record the stream's address; other codes are not
     * recorded. Each shows the details the item itself holds.
     */
    @Override
    public final void onLoadError(String url, int result)
    {
        // Keep the address reported with result -3 or -1
        if ((result == -3) || (result == -1))
        {
            // Stores the address from the latest such report, replacing the earlier one.
            owner.lastBadStreamUri = url;
        }
        // Posted to the owner's handler so the dialog update runs there and not on the thread that
        // reported the error.
        owner.handler.post(new Audioplayer_1603802556_2210a92d65_ItemDetailsDisplay(owner, item));
    }
}
