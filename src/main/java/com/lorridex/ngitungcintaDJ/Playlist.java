/*
 * Keeps a list of audio items, a current index into it and an optional shuffled order of those
 * indices, and moves through them with next and previous according to the shuffle and repeat
 * modes. PlaylistFile turns a playlist into JSON and writes it to, or reads it from, an
 * app-private file. The reading constructor takes a PlaylistFile whose JSON is already filled, by
 * load or from another playlist. PlaylistBuilder collects items from parallel arrays, fetching and
 * parsing any remote .m3u or .pls list into its entries. Its build then hands those items to a new
 * Playlist, shuffled when the mode asks for it.
 */
package com.lorridex.ngitungcintaDJ;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The tracks of one playlist with its current track, its play order and its repeat mode. The
 * activity and the player service share one instance, so a track change by either shows in both.
 */
public class Playlist {
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * Why the player moves on: the user asked for it, or the current track came to its end.
     */
    public enum AdvanceReason {MANUAL, TRACK_FINISHED}

    public enum PlaylistSource {AUTOMATIC}

    public String id;
    public String name;
    public String folder = "";
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Indices into items giving the shuffled play order; it is rebuilt whenever its length no
     * longer matches the item count.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public List<String> tracks = new ArrayList<>();
    public Map<String, String> properties = new HashMap<>();
    public Map<String, String> metadata = new HashMap<>();
    public Map<String, String> extras = new HashMap<>();
    /**
     * -1 means no current track. setCurrentIndex keeps it either -1 or a valid index, while next
     * and previous assign it directly.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Every key read with a get method is required. A missing key or wrong type throws
     * JSONException, and a mode or state name no enum knows throws IllegalArgumentException from
     * valueOf. Both come out as IOException, so a caller sees one failure type for any bad file.
     */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            // optString with a null default gives null for a key that toJson left out because its
            // value was null.
            id = json.optString("id", null);
            name = json.optString("name", null);
            folder = json.optString("folder", "");
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Type names are read back with valueOf, matching the name() that toJson writes.
                AudioItem audioItem = new AudioItem(item.optString("url", null), item.optString("title", null),
                        item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.trackNumber = item.optString("trackNumber", null);
                items.add(audioItem);
            }
            array = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.getInt(i));
            }
            array = json.getJSONArray("tracks");
            for (int i = 0; i < array.length(); i++) {
                tracks.add(array.getString(i));
            }
            readMap(json.getJSONObject("properties"), properties);
            readMap(json.getJSONObject("metadata"), metadata);
            readMap(json.getJSONObject("extras"), extras);
            // Set last, after the items are read, because setCurrentIndex checks the index against
            // the item count; an index out of range becomes -1.
            setCurrentIndex(json.getInt("currentIndex"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    /**
     * Copies every key of the JSON object into the map, adding to whatever the map already holds.
     */
    private static void readMap(JSONObject json, Map<String, String> map) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
    }

    public static boolean isDebugEnabled() {
        return false;
    }

    /**
     * True when the track arrays hold a remote list, which has to be fetched to know its tracks.
     */
    public static boolean isExpandable(Context context) {
        // Stops at the first word of the resource array that names a remote list; an empty array
        // gives false.
        for (String word : context.getResources().getStringArray(R.array.Audio593999_track_types)) {
            if (AudioItem.Type.fromWord(word) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        // A null item list counts as empty, so every index check below fails instead of throwing.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        // -1 never matches, so with no current track every index reports false.
        return index != -1 && index == currentIndex;
    }

    public boolean isSameAs(Playlist other) {
        // Two distinct objects match only when this id is non-null and equal to the other's; two
        // playlists both lacking an id are the same only if they are one object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Makes a new random order of all tracks. The current track comes first, so that it counts as
     * played in the new round.
     */
    public void shuffle() {
        // Example: with four tracks and current index 2, the other indices 0, 1, 3 are shuffled,
        // say to 3, 0, 1, and 2 goes in front, giving 2, 3, 0, 1. With no current track all
        // indices are shuffled and none is pinned.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        // The list is replaced rather than edited, so an earlier order someone still holds does
        // not change.
        shuffleOrder = order;
    }

    /**
     * Besides answering, this regenerates a missing or stale order, for instance after items were
     * added. Callers can therefore index shuffleOrder by the item count right after it returns
     * true.
     */
    private boolean inShuffleOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Moves to the next track and returns whether there is one to play. A finished track plays
     * again with ONE_TRACK; past the last track the list wraps for ALL_TRACKS or a manual skip, and
     * ends for a finished track with OFF. Shuffled, a round plays each track once.
     */
    public boolean next(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return false;
        }
        boolean finished = reason != AdvanceReason.MANUAL;
        // A finished track with ONE_TRACK keeps the same index. With no current track this falls
        // through and a track is picked as usual.
        if (finished && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Wrapping is allowed for any manual skip, and for a finished track unless repeat is OFF.
        boolean wrap = !finished || repeatMode != RepeatMode.OFF;
        if (inShuffleOrder()) {
            // With no current track position is -1, so the first entry of the order is chosen.
            // Example: order 2, 3, 0, 1 and current 0 give position 2 and next index 1.
            int position = isValidIndex(currentIndex) ? shuffleOrder.indexOf(currentIndex) : -1;
            if (position + 1 < size) {
                currentIndex = shuffleOrder.get(position + 1);
                return true;
            }
            if (!wrap) {
                return false;
            }
            // Clearing the index first makes shuffle mix every track, so the new round has no
            // track pinned in front; the round then starts at its first entry.
            currentIndex = -1;
            shuffle();
            currentIndex = shuffleOrder.get(0);
            return true;
        }
        // Example with three tracks: current 2 and a finished track with repeat OFF returns false
        // and leaves index 2, while a manual skip or ALL_TRACKS goes to 0. With current -1 the
        // first track, 0, is chosen.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        if (!wrap) {
            return false;
        }
        currentIndex = 0;
        return true;
    }

    /**
     * Moves to the track before the current one in the play order, wrapping to the last.
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        if (inShuffleOrder()) {
            // With no current track indexOf gives -1, which, like position 0, wraps to the last
            // entry of the order.
            int position = shuffleOrder.indexOf(currentIndex);
            currentIndex = shuffleOrder.get(position > 0 ? position - 1 : size - 1);
        } else {
            // Repeat mode plays no part here: from index 0 or from -1 it goes to the last track.
            // Example: size 3 and index 0 give 2.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : size - 1;
        }
        return true;
    }

    /**
     * The whole playlist as the app's private JSON file of a given name.
     */
    public static class PlaylistFile {
        public enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * Volatile so that a cancel set from another thread is seen by a load running on a worker
         * thread.
         */
        public volatile State state = State.PENDING;
        public long lastModified;
        /**
         * Filled by load or from a Playlist, and read by the Playlist constructor that takes a
         * PlaylistFile.
         */
        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            json = toJson(playlist);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String fileName) throws IOException {
            // getFileStreamPath names the same private file that openFileInput opens, so its
            // existence and time can be checked first.
            File file = context.getFileStreamPath(fileName);
            if (!file.exists()) {
                state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                String text = readText(in);
                // Checked after the whole text is read. A cancelled load returns without parsing,
                // leaving json and lastModified as they were and state CANCELLED.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                lastModified = file.lastModified();
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // Taken after the stream is closed, so the time covers the finished write.
            lastModified = context.getFileStreamPath(fileName).lastModified();
            state = State.FINISHED;
        }

        /**
         * JSONObject.put with a null value leaves the key out, so null fields such as an id are
         * simply absent and read back as null.
         */
        private static JSONObject toJson(Playlist playlist) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("trackNumber", item.trackNumber)
                            .put("type", item.type.name()));
                }
                json.put("items", items);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                json.put("tracks", new JSONArray(playlist.tracks));
                json.put("properties", new JSONObject(playlist.properties));
                json.put("metadata", new JSONObject(playlist.metadata));
                json.put("extras", new JSONObject(playlist.extras));
                return json;
            } catch (JSONException e) {
                // Turned into an unchecked exception so that PlaylistFile(Playlist) needs no
                // throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Each line gets a '\n' after it, so CR LF endings become '\n' and non-empty text always ends
     * with one. The reader is not closed here; the caller closes the stream it passed in.
     */
    static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    /**
     * Opens a remote file for reading; an answer other than 200 OK throws.
     */
    static InputStream openRemote(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are 15 seconds, so a silent server fails with an IOException instead of
        // blocking the thread. The caller owns and closes the returned stream.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // On a non-200 answer the connection is dropped before throwing, since no stream is
            // handed back that could close it.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    /**
     * Builds a playlist from the four track arrays. addTracks also expands each remote list entry
     * into the tracks that list names.
     */
    public static class PlaylistBuilder {
        /**
         * Serves as the builder's state: PENDING until addTracks starts, RUNNING during it, then
         * FINISHED, or CANCELLED once cancel is called.
         */
        public enum PlaylistSourceType {RESOURCE_ARRAYS, PENDING, RUNNING, FINISHED, CANCELLED}

        public String id;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public PlaylistSourceType sourceType = PlaylistSourceType.RESOURCE_ARRAYS;
        public List<String> tracks = new ArrayList<>();
        public Map<String, String> properties = new HashMap<>();
        public Map<String, String> metadata = new HashMap<>();
        public Map<String, String> extras = new HashMap<>();
        /**
         * Volatile so that cancel from another thread stops addTracks between entries; a fetch
         * already under way runs to its end.
         */
        public volatile PlaylistSourceType state = PlaylistSourceType.PENDING;
        /**
         * Private and copied by build, so later changes to the builder do not alter a built
         * playlist's item list.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            this(null, context.getString(R.string.Audio593999_activity_title));
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Missing or short arrays give an empty string, so only files sets how many entries there
         * are.
         */
        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        public PlaylistBuilder setTrackArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any items so far, unlike addTracks, which appends; no remote list is
            // fetched here.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromWord(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays; a remote list entry is replaced by the entries of that
         * list, and left out when the list can't be read.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistSourceType.RUNNING;
            // Checked before each entry, so after a cancel no further entry is added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromWord(at(types, i));
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    continue;
                }
                try {
                    // A parse error, including an address that can't be resolved, drops the whole
                    // list, just as a failed fetch does.
                    items.addAll(parseList(files[i], fetch(files[i]), at(titles, i), at(descriptions, i)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A cancelled run keeps state CANCELLED instead of FINISHED.
            if (!isCancelled()) {
                state = PlaylistSourceType.FINISHED;
            }
            return this;
        }

        private static String fetch(String url) throws IOException {
            try (InputStream in = openRemote(url)) {
                return readText(in);
            }
        }

        /**
         * Reads an .m3u or .pls list. An entry whose length is -1 is a live stream; relative
         * addresses are resolved against the list's own address. Entries without a title take
         * the title of the list entry.
         */
        static List<AudioItem> parseList(String listUrl, String text, String title, String description) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            // A list counts as .pls when its first non-blank text is [playlist], in any case;
            // otherwise it is read as .m3u.
            boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            // Entries of a .pls list keyed by their number, each holding file, title and length;
            // plsOrder keeps the numbers in the order they first appear.
            Map<String, String[]> plsEntries = new HashMap<>();
            List<String> plsOrder = new ArrayList<>();
            String entryTitle = null;
            boolean entryIsStream = false;
            for (String raw : text.split("\n")) {
                String line = raw.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (pls) {
                    int eq = line.indexOf('=');
                    String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase() : "";
                    for (String field : new String[]{"file", "title", "length"}) {
                        // Example: File2=b.mp3 gives key file2 and number 2, and fills slot 0 of
                        // entry 2. A bare key such as file with no number is ignored.
                        if (key.startsWith(field) && key.length() > field.length()) {
                            String number = key.substring(field.length());
                            String[] entry = plsEntries.get(number);
                            if (entry == null) {
                                entry = new String[3];
                                plsEntries.put(number, entry);
                                plsOrder.add(number);
                            }
                            entry[field.equals("file") ? 0 : field.equals("title") ? 1 : 2] = line.substring(eq + 1).trim();
                        }
                    }
                } else if (line.toUpperCase().startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Example: #EXTINF:-1,Radio gives length -1, so the entry is a stream, with
                    // title Radio; both apply only to the next address line.
                    String length = line.substring(8, comma > 0 ? comma : line.length()).trim();
                    entryIsStream = length.startsWith("-");
                    entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    result.add(listEntry(listUrl, line, entryTitle, entryIsStream, title, description));
                    entryTitle = null;
                    entryIsStream = false;
                }
            }
            for (String number : plsOrder) {
                String[] entry = plsEntries.get(number);
                // A .pls entry with a title or length but no file line is dropped.
                if (entry[0] != null) {
                    result.add(listEntry(listUrl, entry[0], entry[1], entry[2] != null && entry[2].startsWith("-"), title, description));
                }
            }
            return result;
        }

        private static AudioItem listEntry(String listUrl, String url, String entryTitle, boolean stream,
                                           String title, String description) throws IOException {
            // A relative address is resolved against the list's address, so a bare file name lands
            // in the list's folder, while an absolute address stays as it is. A malformed address
            // throws MalformedURLException, which is an IOException.
            String resolved = new URL(new URL(listUrl), url).toString();
            // An empty or absent entry title falls back to the title given for the list entry.
            String itemTitle = entryTitle != null && entryTitle.length() > 0 ? entryTitle : title;
            return new AudioItem(resolved, itemTitle, description, stream ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO);
        }

        public void cancel() {
            state = PlaylistSourceType.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistSourceType.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // Items are copied, but tracks and the three maps are the builder's own objects, so
            // changing them later shows in the built playlist.
            playlist.items = new ArrayList<>(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.tracks = tracks;
            playlist.properties = properties;
            playlist.metadata = metadata;
            playlist.extras = extras;
            // The new playlist has no current track yet, so shuffle mixes all tracks with none
            // pinned in front.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
