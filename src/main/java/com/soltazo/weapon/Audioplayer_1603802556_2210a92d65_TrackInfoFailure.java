package com.soltazo.weapon;

import android.widget.Toast;

/**
 * Runnable for a failed track-info lookup: it dismisses dialog 3 and shows a long toast, leaving
 * trackInfoTask and pendingTrackItem as they were.
 */
final class Audioplayer_1603802556_2210a92d65_TrackInfoFailure implements Runnable
{
    final Audioplayer_1603802556_2210a92d65 owner;

    Audioplayer_1603802556_2210a92d65_TrackInfoFailure(Audioplayer_1603802556_2210a92d65 owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
