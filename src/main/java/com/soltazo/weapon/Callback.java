package com.soltazo.weapon;

// Takes the tags read off a track's sound file, or null when they could not be read.
public interface Callback {
    void onTrackInfo(TrackInfo trackInfo);
}
