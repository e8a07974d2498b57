/*
 * Keeps an in-memory list of AudioItems with a current index, the repeat and order settings, and
 * the podcast's channel fields. PlaylistBuilder fills the list from a screen's string arrays,
 * fetching and parsing any RSS feed entry into one item per episode, and it can be cancelled from
 * another thread. PlaylistFile saves a playlist to a two-line JSON file and restores it, with its
 * own state that a cancel can stop. advance and previous move currentIndex, which starts at -1 for
 * no current track.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The tracks of a podcast screen with the current track and the play settings. An entry of the
 * feed type in a screen's track arrays is a podcast RSS feed; PlaylistBuilder expands it into one
 * track per episode.
 */
public class Playlist {
    /** Track type of a podcast RSS feed entry in the track arrays. */
    static final String TYPE_FEED = "feed";

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { MANUAL }

    public enum TrackAdvanceReason { MANUAL, TRACK_COMPLETED }

    public String id;
    public String name;
    public String folder;
    public String title;
    public String description;
    public String subtitle;
    public String summary;
    public String imageUrl;
    public String author;
    public String link;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public String episodeClassName;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The last known player state; EpisodeListAdapter reads it to show the current row's status.
     * PlaylistFile does not save it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. setCurrentIndex takes any value unchecked, and getCurrentItem
     * then gives null for an index out of range.
     */
    private int currentIndex = -1;

    /** Whether the track arrays hold a feed entry, which the playlist manager has to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the shorter array, so a feed type past the end of the files array is not
        // counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Playlists are held wholly in memory, so there is nothing left to load. */
    public static void ensureLoaded() {
    }

    /** The same playlist, perhaps another instance of it: the ids match. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even this playlist's own.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very instance. */
    public boolean matches(Object other) {
        return this == other;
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

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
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

    public boolean isCurrentTrack(int index) {
        // The -1 check keeps an unset current index from matching index -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Returns the first match only; a null uri matches no item.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track that plays next and says whether there is one. A finished track is
     * played again under ONE_TRACK; past the last track the list starts over only under
     * ALL_TRACKS.
     */
    public boolean advance(TrackAdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With ONE_TRACK, a completed track keeps its index, but a MANUAL advance still moves on.
        if (reason == TrackAdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this goes to index 0, so the first advance starts the list. Example with 3
        // tracks at index 2: under OFF this gives false and the index stays 2; under ALL_TRACKS it
        // goes to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves back one track; before the first, to the last under ALL_TRACKS. */
    public boolean previous() {
        // From -1 or 0 the index moves only under ALL_TRACKS, which jumps to the last track.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Makes a playlist from track arrays. addTracks may run on a worker thread while cancel() is
     * called from another thread; a cancelled or failed builder builds nothing.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING before the first addTracks, RUNNING while adding, DONE after it, and CANCELLED
         * for good once cancel() is called.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String key;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String episodeClassName;
        public String title;
        public String description;
        public String subtitle;
        public String summary;
        public String imageUrl;
        public String author;
        public String link;

        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Compare-and-set lets addTracks change the state only from the state it expects, so it
         * never undoes a cancel.
         */
        private final AtomicReference<State> state = new AtomicReference<State>(State.PENDING);
        /**
         * Set on the thread running addTracks and read by build(), which may run on another
         * thread; once true it stays true.
         */
        private volatile boolean failed;

        /** The screens set the key themselves; such a playlist has no name. */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.key = id;
            this.name = name;
        }

        public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry; a feed entry is fetched and adds one track per episode, and its
         * channel fields replace the builder's. A feed that cannot be fetched or read makes build()
         * return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Enters RUNNING only from PENDING or DONE, so a builder can take several batches in
            // turn. A call while another batch runs, or after a cancel, adds nothing.
            if (!state.compareAndSet(State.PENDING, State.RUNNING)
                    && !state.compareAndSet(State.DONE, State.RUNNING)) {
                return this;
            }
            try {
                // titles, descriptions and types must be at least as long as files. The cancel
                // check between entries lets cancel() stop the loop.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (TYPE_FEED.equals(types[i])) {
                        addFeed(files[i]);
                    } else {
                        // Plain entries get an empty artist, album and year.
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "", types[i]));
                    }
                }
            } catch (IOException e) {
                // The catch is outside the loop, so one bad feed skips every entry after it;
                // build() then returns null anyway.
                e.printStackTrace();
                failed = true;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            }
            // Fails, leaving the state CANCELLED, if cancel() ran in the meantime.
            state.compareAndSet(State.RUNNING, State.DONE);
            return this;
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                int code = connection.getResponseCode();
                // Any code other than 200, including a redirect that HttpURLConnection did not
                // follow, fails the whole builder.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // Tags are matched with their prefix, as in "itunes:author".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                List<String[]> episodes = new ArrayList<String[]>();
                String[] episode = null;  // title, description, enclosure url, pubDate, author
                // True between the channel's image start and end tags, where only url is taken, so
                // the image's own title and link do not replace the channel's.
                boolean inImage = false;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // An item start tag begins a new episode record; until its end tag, tags
                        // are read as episode fields, not channel fields.
                        if ("item".equals(tag)) {
                            episode = new String[5];
                        } else if (episode != null) {
                            if ("title".equals(tag)) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, which the next() below steps past.
                                episode[0] = parser.nextText();
                            } else if ("description".equals(tag)) {
                                episode[1] = parser.nextText();
                            } else if ("enclosure".equals(tag)) {
                                // The enclosure's url attribute, not its text, is the audio
                                // address.
                                episode[2] = parser.getAttributeValue(null, "url");
                            } else if ("pubDate".equals(tag)) {
                                episode[3] = parser.nextText();
                            } else if ("itunes:author".equals(tag)) {
                                episode[4] = parser.nextText();
                            }
                        } else if ("image".equals(tag)) {
                            inImage = true;
                        } else if (inImage) {
                            if ("url".equals(tag)) {
                                imageUrl = parser.nextText();
                            }
                        } else if ("title".equals(tag)) {
                            title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            description = parser.nextText();
                        } else if ("itunes:subtitle".equals(tag)) {
                            subtitle = parser.nextText();
                        } else if ("itunes:summary".equals(tag)) {
                            summary = parser.nextText();
                        } else if ("itunes:author".equals(tag)) {
                            author = parser.nextText();
                        } else if ("link".equals(tag)) {
                            link = parser.nextText();
                        } else if ("itunes:image".equals(tag)) {
                            // Whichever comes later in the feed, itunes:image or the image url,
                            // sets imageUrl.
                            imageUrl = parser.getAttributeValue(null, "href");
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(parser.getName())) {
                            // Episodes without an enclosure url are dropped.
                            if (episode[2] != null) {
                                episodes.add(episode);
                            }
                            episode = null;
                        } else if ("image".equals(parser.getName())) {
                            inImage = false;
                        }
                    }
                    event = parser.next();
                }
                // Items are made only after the whole feed is read, so the channel author and
                // title used below are the last ones seen, even when they follow the items.
                for (String[] e : episodes) {
                    // Example: an episode with no itunes:author takes the channel's author; its
                    // album is the channel title and its year is the pubDate text.
                    tracks.add(new AudioItem(e[2], e[0], e[1], e[4] != null ? e[4] : author, title, e[3],
                            AudioItem.TYPE_URL));
                }
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            // A cancelled or failed builder gives null, even after some tracks were added.
            if (isCancelled() || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.summary = summary;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.source = source;
            playlist.episodeClassName = episodeClassName;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            // The built playlist gets its own list holding the same AudioItem objects; its current
            // index starts at -1.
            playlist.items.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            // Overrides any state. A running addTracks stops at its next entry or parse event, and
            // its last compare-and-set then fails.
            state.set(State.CANCELLED);
        }

        public boolean isPending() {
            return state.get() == State.PENDING;
        }

        public boolean isRunning() {
            return state.get() == State.RUNNING;
        }

        public boolean isCancelled() {
            return state.get() == State.CANCELLED;
        }
    }

    /**
     * A playlist saved in the app's private files: a header line holding the save time, then a
     * line holding the playlist, both JSON. A header that cannot be read leaves the file FAILED.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: a caller cancels by setting CANCELLED here, and start() then
         * refuses to read.
         */
        public volatile FileState state = FileState.PENDING;
        public long timestamp;

        private final Playlist playlist;
        private String filename;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Reads the save time; throws FileNotFoundException when there is no such file. */
        public void readHeader(Context context, String filename) throws IOException {
            // Skipped after a cancel, without opening the file.
            if (!start()) {
                return;
            }
            // readPlaylist reopens this name, so readHeader must be called first.
            this.filename = filename;
            // If the file cannot be opened, the exception leaves before the try, with the state
            // still RUNNING.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                String header = reader.readLine();
                // An empty file, a header that is not JSON, or a header without a timestamp all
                // raise JSONException and so end in FAILED, with no exception for the caller.
                timestamp = new JSONObject(header != null ? header : "").getLong("timestamp");
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.FAILED);
            } finally {
                reader.close();
            }
        }

        /** Reads the playlist of the file whose header was read; a cancelled file gives null. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (!start()) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                // Skips the header line.
                reader.readLine();
                String body = reader.readLine();
                Playlist result = fromJson(new JSONObject(body != null ? body : ""));
                finish(FileState.DONE);
                return result;
            } catch (JSONException e) {
                finish(FileState.FAILED);
                // Unlike readHeader, a bad playlist line is thrown to the caller, as an
                // IOException.
                throw new IOException("Unreadable playlist in " + filename, e);
            } finally {
                reader.close();
            }
        }

        public void write(Context context, String filename) throws IOException {
            // Its result is not checked: the file is written even when cancelled, and finish then
            // keeps the state CANCELLED.
            start();
            long now = System.currentTimeMillis();
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                // The header line looks like {"timestamp":123}. Each JSON value fits on one line,
                // because JSONObject.toString adds no line breaks.
                writer.write(new JSONObject().put("timestamp", now).toString());
                writer.write('\n');
                writer.write(toJson(playlist).toString());
                writer.write('\n');
                // The timestamp field changes only once both lines are written.
                timestamp = now;
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.FAILED);
                throw new IOException("Playlist not writable", e);
            } finally {
                writer.close();
            }
        }

        /**
         * start and finish share the lock, so each state check and its change happen together.
         */
        private synchronized boolean start() {
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = FileState.RUNNING;
            return true;
        }

        private synchronized void finish(FileState end) {
            // Only a RUNNING state is replaced, so a cancel set during the operation is kept.
            if (state == FileState.RUNNING) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                // Android's JSONObject.put drops the key when the value is null, so null fields
                // are absent from the file, and optString(key, null) reads them back as null.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type));
            }
            // playerState is not saved, so a restored playlist starts Stopped; currentIndex is
            // saved as it is.
            return new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
                    .put("title", p.title).put("description", p.description).put("subtitle", p.subtitle)
                    .put("summary", p.summary).put("imageUrl", p.imageUrl).put("author", p.author)
                    .put("link", p.link).put("source", p.source.name())
                    .put("episodeClassName", p.episodeClassName)
                    .put("playbackOrder", p.playbackOrder.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.subtitle = json.optString("subtitle", null);
            p.summary = json.optString("summary", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.author = json.optString("author", null);
            p.link = json.optString("link", null);
            // source, playbackOrder, repeatMode, currentIndex and tracks are required. A missing
            // one throws JSONException, which readPlaylist turns into FAILED and an IOException.
            p.source = PlaylistSource.valueOf(json.getString("source"));
            p.episodeClassName = json.optString("episodeClassName", null);
            p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentIndex = json.getInt("currentIndex");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                p.items.add(new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), t.optString("artist", null),
                        t.optString("album", null), t.optString("year", null), t.optString("type", null)));
            }
            return p;
        }
    }
}
