package com.soltazo.weapon;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist: where its sound is, what kind of source that is, and what to show for it.
public class AudioItem implements Parcelable {
    // The kind of source, as the screens' track type arrays name it: "asset" (a file in the playlist's
    // asset folder), "url" (a file on the web), "stream" (a live stream) or "folder" (an asset folder
    // whose files become tracks when the playlist is expanded).
    public static class Type {
        public final String name;

        public Type(String name) {
            // A null name, as from a parcel without a type, reads as "asset".
            this.name = name == null ? "asset" : name;
        }

        public boolean isLiveStream() {
            return "stream".equals(name);
        }
    }

    public String uri = "";
    public String title = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public String description = "";
    public Type type = new Type("asset");

    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; null and a track never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // Only the URI and title are compared; the other fields may differ.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    public boolean isAsset() {
        return "asset".equals(type.name);
    }

    public boolean isUrl() {
        // This depends only on the URI prefix, whatever the type says. The check is
        // case-sensitive.
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    // Files on the web can be kept in the audio cache.
    public boolean isCacheable() {
        return isUrl();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the one createFromParcel reads back by index, 0 to 6.
        out.writeStringArray(new String[] {uri, title, album, artist, year, description, type.name});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            AudioItem item = new AudioItem();
            item.uri = fields[0];
            item.title = fields[1];
            item.album = fields[2];
            item.artist = fields[3];
            item.year = fields[4];
            item.description = fields[5];
            item.type = new Type(fields[6]);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
