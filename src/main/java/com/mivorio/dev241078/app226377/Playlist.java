package com.mivorio.dev241078.app226377;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current index, order and repeat. It is built from the
 * station's resource arrays by a PlaylistExpander, and saved to / loaded from a JSON file in the
 * app's files directory by a PlaylistLoader.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the player does not move on by itself at the end of a track. */
    public enum PlaylistAddMode { MANUAL }

    /** AUTOMATIC: the list is built from the station's arrays, not by the listener. */
    public enum PlaylistBuildType { AUTOMATIC }

    private static Random random;

    public String id;
    public String name;
    public String description;
    public String link;
    public String path;
    public String imageUrl;
    /** Assets folder the ASSET tracks are in; null or empty for the assets root. */
    public String folder;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    PlaylistBuildType buildType;
    PlaylistAddMode addMode;
    String ownerClassName;
    /** When the list was built from the arrays (ms); its saved copy ages from this time. */
    long timestamp;
    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /** Sets up what the list operations share (the random source of shuffle). */
    public static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A playlist is expandable, that is built by the playlist manager and kept in a saved file
     * that ages, when its arrays hold tracks of which at least one is not an app asset. A list
     * of assets only never changes and is built at once.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesId);
        if (res.getStringArray(filesId).length == 0) {
            return false;
        }
        for (String type : types) {
            if (AudioItem.TrackType.parse(type) != AudioItem.TrackType.ASSET) {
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
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** A row can be played when it is in the list and has an address. */
    public boolean isPlayable(int index) {
        String uri = getUri(index);
        return uri != null && uri.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same station's list, whatever its contents: same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list: same id and the same tracks in the same order. */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSameAs(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        prepare();
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    public void setAddMode(PlaylistAddMode mode) {
        addMode = mode;
    }

    /** A random index other than the current one (the only one in a list of one). */
    int randomIndex() {
        prepare();
        if (items.size() < 2) {
            return items.isEmpty() ? -1 : 0;
        }
        int index = random.nextInt(items.size() - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    /**
     * Builds a Playlist from a station's four parallel arrays: files, titles, descriptions and
     * track types. It can be cancelled from another thread while it expands.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        private volatile State state = State.PENDING;
        final List<AudioItem> items = new ArrayList<>();
        private final String id;
        private final String name;
        public String path;
        public String description;
        public String link;
        public String imageUrl;
        public PlaylistBuildType buildType;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /** A station screen's expander: the list's id is its path. */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId,
                int trackTypesId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(trackTypesId));
        }

        /** Adds one track per file; a missing title, description or type is left empty / FILE. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : null)));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : path;
            playlist.name = name;
            playlist.path = path;
            playlist.description = description;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.buildType = buildType;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.timestamp = System.currentTimeMillis();
            playlist.items.addAll(items);
            if (state != State.CANCELLED) {
                state = State.FINISHED;
            }
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files directory and reads it back. The file keeps the
     * time the list was built, which load puts in timestamp.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadState state = LoadState.PENDING;
        /** Build time of the loaded list, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when there is none, IOException when it is bad. */
        public void load(Context context, String fileName) throws IOException {
            begin();
            File file = new File(context.getFilesDir(), fileName);
            try (InputStream in = new FileInputStream(file)) {
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length && state != LoadState.CANCELLED) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                if (state == LoadState.CANCELLED) {
                    return;
                }
                Playlist loaded = fromJson(new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8)));
                if (state != LoadState.CANCELLED) {
                    playlist = loaded;
                    timestamp = loaded.timestamp;
                    state = LoadState.FINISHED;
                }
            } catch (FileNotFoundException e) {
                fail();
                throw e;
            } catch (JSONException | IOException e) {
                fail();
                throw new IOException("Bad playlist file " + fileName, e);
            }
        }

        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            begin();
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.FINISHED;
            } catch (JSONException | IOException e) {
                fail();
                throw new IOException("Cannot save playlist " + fileName, e);
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        private void begin() {
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
        }

        private void fail() {
            if (state != LoadState.CANCELLED) {
                state = LoadState.FAILED;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            return new JSONObject().put("timestamp", p.timestamp).put("id", p.id).put("name", p.name)
                    .put("description", p.description).put("link", p.link).put("path", p.path)
                    .put("imageUrl", p.imageUrl).put("folder", p.folder).put("ownerClassName", p.ownerClassName)
                    .put("buildType", p.buildType != null ? p.buildType.name() : null)
                    .put("currentIndex", p.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.timestamp = json.getLong("timestamp");
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.description = json.optString("description", null);
            p.link = json.optString("link", null);
            p.path = json.optString("path", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            String buildType = json.optString("buildType", null);
            p.buildType = buildType != null ? PlaylistBuildType.valueOf(buildType) : null;
            p.currentIndex = json.optInt("currentIndex", -1);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            return p;
        }
    }
}
