package com.soltazo.weapon;

// A service that the soundboards hold while it loads their tracks.
public interface TrackInfoLoader {
}
