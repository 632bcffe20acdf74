package com.soltazo.weapon;

// The tags of a track's sound file; a tag the file lacks is null.
public class TrackInfo {
    public String artist;
    public String album;
    /**
     * The year stays text as the tag holds it; it is never parsed into a number.
     */
    public String year;
}
