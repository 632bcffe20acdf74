/*
 * Holds a playlist's metadata and its ordered tracks, with a current index that setCurrentIndex
 * keeps at -1 or a valid position; advance and previous move that index under the repeat mode.
 * Builder makes a playlist from four resource arrays. PlaylistExpander does the same from plain
 * arrays but replaces each folder entry with the sorted asset files inside it, and it can be
 * cancelled from another thread. PlaylistFile writes a playlist as JSON to app-private storage,
 * and later loads that JSON and turns it back into a playlist.
 */
package com.soltazo.weapon;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A screen's list of tracks, with the one selected and how playback moves through it. Its asset
 * folder is the part of its id before the last '/'.
 */
public class Playlist {
    /**
     * ONE_TRACK gets no special handling in advance or previous here; they act as with OFF.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * Stored and saved, but advance and previous here follow list order in either mode.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum CreationMode {MANUAL}

    public enum AdvanceReason {MANUAL}

    public String id = "";
    public String name = "";
    /**
     * Set from the id by folderOf in both builders; folder tracks are listed under it.
     */
    public String folder = "";
    public String description = "";
    public String imageUri = "";
    public String author = "";
    public String baseUri = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    // Where playback of the current track had got to, in milliseconds.
    public long playbackPosition;
    /**
     * Package-private so the builders and the file reader fill it directly; list order is play
     * order.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is selected.
     */
    private int currentIndex = -1;

    // Playlists need no shared set-up beyond their class; kept for callers that ask first.
    public static void ensureInitialized() {
    }

    // A playlist is expanded by the playlist manager when one of its tracks is a folder.
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the shorter of the two arrays; an entry of type folder with an empty file name
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("folder".equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With 3 tracks, both 5 and -2 leave the index at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tries identity first, then isSameAs; the first match wins, so a duplicate reports
            // the lower index.
            if (items.get(i) == item || items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive match on the uri; the first match wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    // Moves to the next track; past the last one only when repeating all tracks. Null when it can't move.
    public AudioItem advance(AdvanceReason reason) {
        // From -1 (nothing selected) this moves to track 0. With 3 tracks at index 2, ALL_TRACKS
        // wraps to 0, while OFF and ONE_TRACK return null and leave the index at 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        } else {
            return null;
        }
        return getCurrentItem();
    }

    // Moves to the track before; before the first one only when repeating all tracks.
    public AudioItem previous() {
        // From index 0 or -1 only ALL_TRACKS moves, to the last track, so -1 also lands there.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return null;
        }
        return getCurrentItem();
    }

    // The same playlist, in this or another version of its tracks.
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only; the tracks and their order are ignored.
        return other != null && id.equals(other.id);
    }

    // The same playlist with the same tracks.
    public boolean matches(Object other) {
        // Checks the same id and the same track count first, then each track pairwise in order
        // with isSameAs, so a reordered list does not match.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)
                || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    static String folderOf(String id) {
        int slash = id.lastIndexOf('/');
        // "music/rock/list" gives "music/rock"; an id with no slash, or whose only slash is its
        // first character, gives "".
        return slash > 0 ? id.substring(0, slash) : "";
    }

    static AudioItem item(String file, String title, String description, String type) {
        AudioItem item = new AudioItem();
        item.uri = file;
        item.title = title;
        item.description = description;
        item.type = new AudioItem.Type(type);
        return item;
    }

    static String at(String[] values, int index) {
        // A null or short array yields "" for that index, so a list may have fewer titles,
        // descriptions or types than files.
        return values != null && index < values.length ? values[index] : "";
    }

    public static class Builder {
        public String id = "";
        public CreationMode creationMode = CreationMode.MANUAL;
        public String ownerClassName = "";
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not kept.
         */
        public Builder(Context context) {
        }

        // Adds a track for each entry of the four arrays.
        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The files array sets the track count. Folder entries are added as they are, with
            // type folder; only PlaylistExpander expands them.
            for (int i = 0; i < files.length; i++) {
                items.add(item(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // Only id, folder, modes and tracks are copied; name and the other descriptive fields
            // stay empty, and the current index starts at -1.
            playlist.id = id;
            playlist.folder = folderOf(id);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Copies into the playlist's own list, so later addTracks calls on this builder don't
            // change a playlist already built.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    // Builds a playlist from the four arrays, with each folder track replaced by the sound files in that folder.
    public static class PlaylistExpander {
        private enum State {PENDING, RUNNING, FINISHED, CANCELLED}

        public String description = "";
        public String imageUri = "";
        public String author = "";
        public String baseUri = "";
        private final String id;
        private final String name;
        /**
         * Starts empty, so build() without addTracks gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * volatile so that a cancel() from another thread is seen by a build() running in the
         * background.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are kept, not copied, so changing them before build() changes the result.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        // The expanded playlist, with folder tracks listed from the context's assets; null when cancelled or a folder can't be listed.
        public Playlist build(Context context) {
            AssetManager assets = context.getAssets();
            // A cancel before the build starts gives null and leaves the state CANCELLED.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folderOf(id);
            playlist.description = description;
            playlist.imageUri = imageUri;
            playlist.author = author;
            playlist.baseUri = baseUri;
            try {
                for (int i = 0; i < files.length; i++) {
                    // Checked before each entry, so a cancel stops the build between entries.
                    if (state == State.CANCELLED) {
                        return null;
                    }
                    if (!"folder".equals(at(types, i))) {
                        playlist.items.add(item(files[i], at(titles, i), at(descriptions, i), at(types, i)));
                        continue;
                    }
                    // Folder entries are relative to the playlist's own folder: with id
                    // "music/list" and entry "rock", assets are listed under "music/rock".
                    String path = playlist.folder.length() > 0 ? playlist.folder + "/" + files[i] : files[i];
                    String[] sounds = assets.list(path);
                    // Sorted by name, so track order does not depend on the order the asset
                    // manager returns.
                    Arrays.sort(sounds);
                    for (String sound : sounds) {
                        // The title is the file name without its last extension and with
                        // underscores as spaces, so "my_song.mp3" becomes "my song". The uri stays
                        // relative to the playlist folder, for example "rock/my_song.mp3", with
                        // type asset.
                        String title = sound.replaceFirst("\\.[^.]*$", "").replace('_', ' ');
                        playlist.items.add(item(files[i] + "/" + sound, title, at(descriptions, i), "asset"));
                    }
                }
            } catch (IOException e) {
                // A folder that can't be listed ends the whole build with null, even when the
                // other entries were fine.
                state = State.FINISHED;
                return null;
            }
            // Checked again after the loop, so a cancel during the last entry still gives null.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.FINISHED;
            return playlist;
        }

        /**
         * Only sets the flag; a running build sees it at its next check.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    // A playlist's file in the app's files folder: JSON with the time it was written.
    public static class PlaylistFile {
        public enum LoaderState {IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        /**
         * Public and volatile, so setting it to CANCELLED from another thread stops a load inside
         * its read loop.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        // When the file was written, in milliseconds.
        public long timestamp;
        /**
         * Set only by the saving constructor; loading leaves it null and fills json instead.
         */
        private Playlist playlist;
        /**
         * Filled by load and read by readPlaylist, so readPlaylist needs a successful load first.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        // Reads the file; a file that isn't a playlist leaves this failed and throws, as an unreadable one does.
        // Throws FileNotFoundException when there is none.
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // An I/O error while reading propagates with the state still LOADING; only JSON
            // failures set FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The cancel flag is checked after each read of up to 8192 bytes, so a cancel
                // stops reading early.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load returns quietly, leaving json as it was before.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing timestamp fails the load just as malformed JSON does.
                timestamp = json.getLong("timestamp");
                state = LoaderState.LOADED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        // The playlist of the loaded file.
        public Playlist readPlaylist(Context context) throws IOException {
            // Does not change state, even when it throws.
            try {
                Playlist read = new Playlist();
                // id, repeatMode, shuffleMode, items and each track's uri are required; optString
                // gives "" for any other field that is missing.
                read.id = json.getString("id");
                read.name = json.optString("name");
                read.folder = json.optString("folder");
                read.description = json.optString("description");
                read.imageUri = json.optString("imageUri");
                read.author = json.optString("author");
                read.baseUri = json.optString("baseUri");
                // valueOf throws IllegalArgumentException for an unknown name such as
                // "SHUFFLE_ALL", and that is reported as an IOException, as bad JSON is.
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = item(track.getString("uri"), track.optString("title"),
                            track.optString("description"), track.optString("type"));
                    item.album = track.optString("album");
                    item.artist = track.optString("artist");
                    item.year = track.optString("year");
                    read.items.add(item);
                }
                // A missing or out-of-range saved index becomes -1 through setCurrentIndex.
                read.setCurrentIndex(json.optInt("currentIndex", -1));
                return read;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        /**
         * Needs the constructor that takes a playlist; the tracks and current index are written as
         * they are at the time of the call.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // Set before the write, so timestamp changes even if the write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject saved = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("description", playlist.description).put("imageUri", playlist.imageUri)
                        .put("author", playlist.author).put("baseUri", playlist.baseUri)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.getCurrentIndex()).put("items", tracks);
                // MODE_PRIVATE replaces any earlier file with the same name.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }
}
