package com.soltazo.weapon;

// A live stream server's figures, as its 7.html page gives them.
public class ShoutcastInfo {
    /**
     * Shared by every caller, so changing its fields changes every empty result.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * "" until StreamInfoTask fills it from the page's last field.
     */
    String songTitle = "";

    // The one instance that stands for no figures; compared by identity.
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
