/*
 * Keeps a persisted, per-station list of favorite streams in SharedPreferences, with an optional
 * channel id for each entry, and an in-memory queue for playing favorites one after another. Each
 * favorite is stored as a "stationId::streamId" key in an insertion-ordered set, with a parallel
 * map from that key to its channel id. Both are loaded together in init and rewritten together
 * after every add or remove, which then posts a "favorite_changed" event on the action bus. Most
 * public reads and writes use the station from ApplicationManager.getLastStationId(); the
 * channel-aware add and toggle fall back to the station that owns the channel. The playback queue
 * is separate from the stored set: startFavoritesPlayback sets it, getNextFavoritesStream advances
 * it, and any mismatch, miss or end clears it.
 */
package com.fenvitor.player.library.managers.favorites;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.StringsManager;
import com.fenvitor.player.library.managers.application.ApplicationManager;
import com.fenvitor.player.library.managers.station.StationManager;
import com.fenvitor.player.library.ui.engine.views.GeneralActionBus;
import com.fenvitor.playerlibrary.model.Channel;
import com.fenvitor.playerlibrary.model.Station;
import com.fenvitor.playerlibrary.model.Stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages user's favorite streams with SharedPreferences persistence
 * Favorites are scoped per station and keep an optional channel ID for each entry
 * We also track playlist context so we can play favorites sequentially
 */
public class FavoritesManager {

    private static final String TAG = "FavoritesManager";
    private static final String PREFS_NAME = "an_favorites_prefs";
    private static final String KEY_FAVORITE_STREAM_IDS = "favorite_stream_ids";
    private static final String KEY_FAVORITE_CHANNEL_MAP = "favorite_channel_map"; // Stored favorite ID -> Channel ID mapping
    /**
     * The cap counts only stored keys whose station prefix matches, so a full station blocks
     * further adds there but not at other stations.
     */
    private static final int MAX_FAVORITES_PER_STATION = 100;
    /**
     * Joins the station id and stream id into one stored key, e.g. station "s1" and stream "42"
     * give "s1::42".
     */
    private static final String SCOPE_SEPARATOR = "::";

    /**
     * Lazily created; only getInstance is synchronized, and the other methods read and write
     * shared state without locking.
     */
    private static FavoritesManager instance;
    private SharedPreferences preferences;
    /**
     * Holds scoped keys. Iteration order is insertion order and is saved to JSON in that order, so
     * favorite lists come back oldest first.
     */
    private LinkedHashSet<String> favoriteIds; // Using LinkedHashSet to maintain insertion order and avoid duplicates (we store station-scoped ids)
    /**
     * Keys are the same scoped ids as in favoriteIds; an entry exists only for favorites added
     * with a non-null channel id.
     */
    private HashMap<String, String> streamToChannelMap; // Maps stored favorite ID -> channel ID for favorites
    private Context appContext;
    // Playlist context for sequential playback
    private List<String> currentPlaybackQueue; // Stores the stream IDs of the favorites list we're playing through
    /**
     * A value of -1 together with a null queue means no favorites playback is active.
     */
    private int currentPlaybackIndex = -1;

    /**
     * Collections start empty, so reads made before init return empty results instead of failing.
     */
    private FavoritesManager() {
        favoriteIds = new LinkedHashSet<>();
        streamToChannelMap = new HashMap<>();
    }

    /**
     * Get singleton instance
     */
    public static synchronized FavoritesManager getInstance() {
        if (instance == null) {
            instance = new FavoritesManager();
        }
        return instance;
    }

    /**
     * Initialize with application context
     */
    public void init(Context context) {
        // Keeps the application context rather than the caller's context, because it outlives the
        // call and is later used for the toast.
        this.appContext = context.getApplicationContext();
        this.preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Replaces the in-memory collections, so favorites added before init, which were never
        // persisted, are discarded here.
        loadFavorites();
    }

    /**
     * Load favorites from SharedPreferences
     */
    private void loadFavorites() {
        // Fresh collections are created first, so a missing preferences object or unreadable JSON
        // leaves empty state rather than stale state.
        favoriteIds = new LinkedHashSet<>();
        streamToChannelMap = new HashMap<>();

        if (preferences == null) {
            Log.w(TAG, "Favorites preferences are not initialized yet");
            return;
        }

        String streamIdsJson = preferences.getString(KEY_FAVORITE_STREAM_IDS, null);

        if (streamIdsJson != null) {
            try {
                JSONArray array = new JSONArray(streamIdsJson);
                for (int i = 0; i < array.length(); i++) {
                    favoriteIds.add(array.getString(i));
                }
            } catch (JSONException e) {
                // A parse failure keeps whatever ids were read before it; the channel map below
                // still loads independently.
                Log.e(TAG, "Error loading favorites", e);
            }
        }

        // Load channel mapping
        String channelMapJson = preferences.getString(KEY_FAVORITE_CHANNEL_MAP, null);

        if (channelMapJson != null) {
            try {
                JSONObject mapObject = new JSONObject(channelMapJson);
                // Map keys are the scoped favorite ids, matching the entries in favoriteIds.
                Iterator<String> keys = mapObject.keys();
                while (keys.hasNext()) {
                    String streamId = keys.next();
                    String channelId = mapObject.getString(streamId);
                    streamToChannelMap.put(streamId, channelId);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error loading channel map", e);
            }
        }
    }

    /**
     * Save favorites to SharedPreferences
     */
    private void saveFavorites() {
        // Without init, changes stay in memory only and are lost on the next load.
        if (preferences == null) {
            Log.w(TAG, "Skipping favorites persistence because preferences are not initialized");
            return;
        }

        // The full state is rebuilt on every save and overwrites both stored values.
        JSONArray array = new JSONArray();

        for (String id : favoriteIds) {
            array.put(id);
        }

        // Save channel mapping
        JSONObject mapObject = new JSONObject();

        for (Map.Entry<String, String> entry : streamToChannelMap.entrySet()) {
            try {
                mapObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Log.e(TAG, "Error saving channel map entry", e);
            }
        }

        // Both keys go in one editor so the id list and the channel map are written together;
        // apply() commits to disk asynchronously.
        preferences.edit()
                .putString(KEY_FAVORITE_STREAM_IDS, array.toString())
                .putString(KEY_FAVORITE_CHANNEL_MAP, mapObject.toString())
                .apply();
    }

    private String resolveCurrentStationId() {
        return ApplicationManager.getLastStationId();
    }

    /**
     * A current station always wins. The channel's owning station is consulted only when no
     * current station is set, and the result may still be null or empty.
     */
    private String resolveStationId(String channelId) {
        String stationId = resolveCurrentStationId();

        if (!TextUtils.isEmpty(stationId)) {
            return stationId;
        }

        if (!TextUtils.isEmpty(channelId) && StationManager.getInstance() != null) {
            Station station = StationManager.getInstance().getStationForChannel(channelId);
            if (station != null) {
                return station.getId();
            }
        }

        return stationId;
    }

    /**
     * Returns null without a station or a stream id; an empty stream id is still accepted and
     * gives "s1::".
     */
    private String buildStoredFavoriteId(String stationId, String streamId) {
        if (TextUtils.isEmpty(stationId) || streamId == null) return null;
        return stationId + SCOPE_SEPARATOR + streamId;
    }

    private boolean isStoredFavoriteScoped(String storedFavoriteId) {
        return storedFavoriteId != null && storedFavoriteId.contains(SCOPE_SEPARATOR);
    }

    /**
     * Takes the text before the first separator; an empty prefix, as in "::42", yields null, so
     * such keys never match a station.
     */
    private String getStationIdFromStoredFavoriteId(String storedFavoriteId) {
        if (!isStoredFavoriteScoped(storedFavoriteId)) return null;

        int separatorIndex = storedFavoriteId.indexOf(SCOPE_SEPARATOR);
        return separatorIndex > 0 ? storedFavoriteId.substring(0, separatorIndex) : null;
    }

    /**
     * Unscoped ids come back unchanged. Because the first separator is used, a stream id that
     * itself contains "::" is kept whole.
     */
    private String getStreamIdFromStoredFavoriteId(String storedFavoriteId) {
        if (!isStoredFavoriteScoped(storedFavoriteId)) return storedFavoriteId;

        int separatorIndex = storedFavoriteId.indexOf(SCOPE_SEPARATOR);
        return separatorIndex >= 0 ? storedFavoriteId.substring(separatorIndex + SCOPE_SEPARATOR.length()) : storedFavoriteId;
    }

    /**
     * Linear scan over every stored key on each call; unscoped or empty-prefix keys never match.
     */
    private List<String> getStoredFavoriteIdsForStation(String stationId) {
        List<String> stationFavorites = new ArrayList<>();

        if (TextUtils.isEmpty(stationId)) {
            return stationFavorites;
        }

        for (String storedFavoriteId : favoriteIds) {
            if (stationId.equals(getStationIdFromStoredFavoriteId(storedFavoriteId))) {
                stationFavorites.add(storedFavoriteId);
            }
        }

        return stationFavorites;
    }

    /**
     * Only an exact scoped key counts, so the same stream favorited under another station is not
     * found here.
     */
    private String findStoredFavoriteId(String stationId, String streamId) {
        if (TextUtils.isEmpty(stationId) || streamId == null) {
            return null;
        }

        String scopedFavoriteId = buildStoredFavoriteId(stationId, streamId);
        if (favoriteIds.contains(scopedFavoriteId)) {
            return scopedFavoriteId;
        }

        return null;
    }

    /**
     * The boolean return value is what lets the channel-aware toggle decide between removing and
     * adding.
     */
    private boolean removeFavoriteInternal(String stationId, String streamId) {
        String foundId = findStoredFavoriteId(stationId, streamId);

        if (foundId == null) {
            return false;
        }

        // The key is removed from both collections so no channel mapping is left behind for an id
        // that is no longer stored.
        favoriteIds.remove(foundId);
        streamToChannelMap.remove(foundId);
        saveFavorites();
        Log.d(TAG, "Removed favorite: " + streamId);

        // Notify all favorite indicators on this device that the list changed
        notifyFavoriteChanged();
        return true;
    }

    /**
     * Check if stream is in favorites
     */
    public boolean isFavorite(String streamId) {
        // Any exception is logged and reported as not favorite.
        try {
            return findStoredFavoriteId(resolveCurrentStationId(), streamId) != null;
        } catch (Exception e) {
            Log.e(TAG, "Could not check favorite state for stream " + streamId, e);
            return false;
        }
    }

    /**
     * Add stream to favorites
     */
    public void addFavorite(String streamId) {
        addFavorite(streamId, null);
    }

    /**
     * Add stream to favorites with channel ID
     */
    public void addFavorite(String streamId, String channelId) {
        try {
            // The station is resolved before anything else because the stored key and the
            // per-station limit both depend on it.
            String stationId = resolveStationId(channelId);

            if (TextUtils.isEmpty(stationId) || streamId == null) {
                Log.w(TAG, "Could not add favorite without a station scope");
                return;
            }

            String storedFavoriteId = buildStoredFavoriteId(stationId, streamId);
            // Adding an existing favorite returns silently, with no save and no change event.
            if (storedFavoriteId == null || favoriteIds.contains(storedFavoriteId)) return;

            // Example: with 100 keys already prefixed "s1", adding to s1 shows the toast and
            // stops, while adding to "s2" still succeeds.
            int currentCount = getStoredFavoriteIdsForStation(stationId).size();
            if (currentCount >= MAX_FAVORITES_PER_STATION) {
                Log.w(TAG, "Favorite limit reached for station " + stationId + ": " + MAX_FAVORITES_PER_STATION);
                showFavoriteLimitReachedToast();
                return;
            }

            favoriteIds.add(storedFavoriteId);

            // With a null channel no map entry is written, so getChannelIdForFavorite later
            // returns null for this stream.
            if (channelId != null) {
                streamToChannelMap.put(storedFavoriteId, channelId);
            }

            saveFavorites();
            Log.d(TAG, "Added favorite: " + streamId + " in station: " + stationId + " channel: " + channelId);

            // Notify all favorite indicators on this device that the list changed
            notifyFavoriteChanged();
        } catch (Exception e) {
            Log.e(TAG, "Could not add favorite " + streamId, e);
        }
    }

    /**
     * Remove stream from favorites
     */
    public void removeFavorite(String streamId) {
        try {
            removeFavoriteInternal(resolveCurrentStationId(), streamId);
        } catch (Exception e) {
            Log.e(TAG, "Could not remove favorite " + streamId, e);
        }
    }

    /**
     * Toggle favorite state
     */
    public void toggleFavorite(String streamId) {
        // Uses only the current station and passes no channel, so the add side cannot fall back to
        // the channel's station.
        if (isFavorite(streamId)) {
            removeFavorite(streamId);
        } else {
            addFavorite(streamId);
        }
    }

    /**
     * Toggle favorite state with channel ID
     */
    public void toggleFavorite(String streamId, String channelId) {
        try {
            // Removal is tried first under the station resolved from the channel; only if nothing
            // was removed does addFavorite run, and it resolves the station again.
            if (!removeFavoriteInternal(resolveStationId(channelId), streamId)) {
                addFavorite(streamId, channelId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not toggle favorite " + streamId, e);
        }
    }

    /**
     * Notify the rest of the app that favorites changed
     * Uses the general action bus so all listening UI components can refresh
     */
    private void notifyFavoriteChanged() {
        // Listeners must match this exact event string to refresh.
        try {
            GeneralActionBus.getInstance()
                    .post(GeneralActionBus.FAVORITE_CHANGED);
        } catch (Exception e) {
            Log.w(TAG, "Could not post favorite changed event", e);
        }
    }

    private void showFavoriteLimitReachedToast() {
        try {
            if (appContext == null) return;

            // Posted to the main looper so callers on other threads can trigger it; the string
            // lookup and formatting run later on that thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                String template = StringsManager.getInstance()
                        .getString(R.string.an_favorites_limit_reached);
                Toast.makeText(appContext, formatFavoriteLimitReachedMessage(template, MAX_FAVORITES_PER_STATION), Toast.LENGTH_SHORT).show();
            });
        } catch (Exception e) {
            Log.w(TAG, "Could not show favorites limit toast", e);
        }
    }

    /**
     * Replaces every supported placeholder with the limit. Example: "Only %d favorites allowed"
     * with 100 gives "Only 100 favorites allowed". A null template yields an empty string.
     */
    static String formatFavoriteLimitReachedMessage(String template, int limit) {
        if (template == null) return "";

        String value = String.valueOf(limit);
        return template
                .replace("%@", value)
                .replace("%1$d", value)
                .replace("%1$s", value)
                .replace("%d", value);
    }

    /**
     * Get the channel ID for a favorite stream
     */
    public String getChannelIdForFavorite(String streamId) {
        try {
            String storedFavoriteId = findStoredFavoriteId(resolveCurrentStationId(), streamId);
            // Null when the stream is not a favorite at the current station, or when it was added
            // without a channel.
            return storedFavoriteId != null ? streamToChannelMap.get(storedFavoriteId) : null;
        } catch (Exception e) {
            Log.e(TAG, "Could not resolve favorite channel for stream " + streamId, e);
            return null;
        }
    }

    /**
     * Get all channel IDs from favorites
     */
    public Set<String> getFavoriteChannelIds() {
        try {
            String stationId = resolveCurrentStationId();
            // Using a set collapses several favorites on the same channel into one id; empty
            // channel ids are skipped.
            Set<String> channelIds = new HashSet<>();
            List<String> storedFavoriteIds = getStoredFavoriteIdsForStation(stationId);

            for (String storedFavoriteId : storedFavoriteIds) {
                String channelId = streamToChannelMap.get(storedFavoriteId);
                if (!TextUtils.isEmpty(channelId)) {
                    channelIds.add(channelId);
                }
            }

            return channelIds;
        } catch (Exception e) {
            Log.e(TAG, "Could not load favorite channel ids", e);
            return new HashSet<>();
        }
    }

    /**
     * Get all favorite stream IDs
     */
    public List<String> getFavoriteStreamIds() {
        try {
            String stationId = resolveCurrentStationId();
            List<String> streamIds = new ArrayList<>();
            List<String> storedFavoriteIds = getStoredFavoriteIdsForStation(stationId);

            for (String storedFavoriteId : storedFavoriteIds) {
                // The station prefix is stripped, so callers get bare stream ids in stored order.
                streamIds.add(getStreamIdFromStoredFavoriteId(storedFavoriteId));
            }

            return streamIds;
        } catch (Exception e) {
            Log.e(TAG, "Could not load favorite stream ids", e);
            return new ArrayList<>();
        }
    }

    /**
     * Get count of favorites
     */
    public int getFavoritesCount() {
        // Counts favorites for the current station only, not across all stations.
        return getFavoriteStreamIds().size();
    }

    /**
     * Resolve favorite stream ids to the corresponding loaded Stream objects
     * while preserving the order saved in local storage
     */
    public List<Stream> getOrderedFavoriteStreams(List<Channel> channels) {
        try {
            List<String> favoriteStreamIds = getFavoriteStreamIds();
            // If several channels carry the same stream id, the last one seen wins. Favorites with
            // no matching stream are dropped from the result rather than returned as null.
            Map<String, Stream> streamsById = new HashMap<>();

            if (channels != null) {
                for (Channel channel : channels) {
                    if (channel != null && channel.getStreams() != null) {
                        for (Stream stream : channel.getStreams()) {
                            if (stream != null && stream.getId() != null) {
                                streamsById.put(stream.getId(), stream);
                            }
                        }
                    }
                }
            }

            List<Stream> orderedFavoriteStreams = new ArrayList<>();
            for (String streamId : favoriteStreamIds) {
                Stream stream = streamsById.get(streamId);
                if (stream != null) {
                    orderedFavoriteStreams.add(stream);
                }
            }

            return orderedFavoriteStreams;
        } catch (Exception e) {
            Log.e(TAG, "Could not resolve ordered favorite streams", e);
            return new ArrayList<>();
        }
    }

    // ========================================
    // Playlist Context Methods
    // ========================================

    /**
     * Start playing through favorites sequentially
     *
     * @param orderedStreamIds List of stream IDs in order
     * @param startIndex       Index to start playing from (0-based)
     */
    public void startFavoritesPlayback(List<String> orderedStreamIds, int startIndex) {
        try {
            // The first bounds check runs against the caller's list before empty ids are removed.
            if (orderedStreamIds == null || orderedStreamIds.isEmpty() || startIndex < 0 || startIndex >= orderedStreamIds.size()) {
                clearFavoritesPlayback();
                return;
            }

            // Null and empty ids are dropped, and startIndex moves back by those before it.
            // Example: ["a", "", "b"] with start 2 filters to ["a", "b"] and starts at "b".
            List<String> filteredStreamIds = new ArrayList<>();
            int droppedBeforeStart = 0;
            for (int i = 0; i < orderedStreamIds.size(); i++) {
                String streamId = orderedStreamIds.get(i);
                if (!TextUtils.isEmpty(streamId)) {
                    filteredStreamIds.add(streamId);
                } else if (i < startIndex) {
                    droppedBeforeStart++;
                }
            }
            startIndex -= droppedBeforeStart;

            if (filteredStreamIds.isEmpty() || startIndex >= filteredStreamIds.size()) {
                clearFavoritesPlayback();
                return;
            }

            // Stores the newly built filtered list, so later changes to the caller's list do not
            // affect the queue.
            currentPlaybackQueue = filteredStreamIds;
            currentPlaybackIndex = startIndex;
            Log.d(TAG, "Started favorites playback at index " + startIndex);
        } catch (Exception e) {
            Log.e(TAG, "Could not start favorites playback", e);
            clearFavoritesPlayback();
        }
    }

    /**
     * Clear the favorites playback context
     */
    public void clearFavoritesPlayback() {
        currentPlaybackQueue = null;
        currentPlaybackIndex = -1;
    }

    /**
     * Check if we're currently playing from favorites context
     */
    public boolean isPlayingFromFavorites() {
        return currentPlaybackQueue != null && currentPlaybackIndex >= 0;
    }

    /**
     * Check if the current stream in favorites playlist matches the given stream ID
     */
    public boolean isCurrentFavoritesStream(String streamId) {
        try {
            // Queue entries are never null because empty ids were filtered out when the queue was
            // built.
            return currentPlaybackQueue != null && currentPlaybackIndex >= 0 && currentPlaybackIndex < currentPlaybackQueue.size() && currentPlaybackQueue.get(currentPlaybackIndex).equals(streamId);
        } catch (Exception e) {
            Log.e(TAG, "Could not inspect current favorites playback state", e);
            return false;
        }
    }

    /**
     * Check whether the current favorites queue has no next item.
     */
    public boolean isCurrentFavoritesStreamAtQueueEnd(String streamId) {
        try {
            // True only when the index points at the last queue entry and that entry equals the
            // given id.
            return !TextUtils.isEmpty(streamId)
                    && currentPlaybackQueue != null
                    && currentPlaybackIndex >= 0
                    && currentPlaybackIndex < currentPlaybackQueue.size()
                    && currentPlaybackIndex == currentPlaybackQueue.size() - 1
                    && streamId.equals(currentPlaybackQueue.get(currentPlaybackIndex));
        } catch (Exception e) {
            Log.e(TAG, "Could not inspect favorites queue end state", e);
            return false;
        }
    }

    /**
     * Get the next stream in the favorites playlist, or null if at end
     *
     * @param currentStreamId The stream that just finished
     * @param channels        List of channels to search through
     * @return Next stream in favorites, or null if we're at the end of the playlist
     */
    public Stream getNextFavoritesStream(String currentStreamId, List<Channel> channels) {
        try {
            // Don't continue if we're not in favorites context or index is invalid
            if (currentPlaybackQueue == null || currentPlaybackIndex < 0) {
                return null;
            }

            // Out of bounds
            if (currentPlaybackIndex >= currentPlaybackQueue.size()) {
                clearFavoritesPlayback();
                return null;
            }

            // Make sure the stream that just ended matches what we expect
            if (!currentPlaybackQueue.get(currentPlaybackIndex).equals(currentStreamId)) {
                Log.d(TAG, "Current stream doesn't match favorites playlist, clearing context");
                clearFavoritesPlayback();
                return null;
            }

            // Check if we have a next stream
            int nextIndex = currentPlaybackIndex + 1;
            // Reaching the end clears the context, so isPlayingFromFavorites turns false
            // afterwards.
            if (nextIndex >= currentPlaybackQueue.size()) {
                Log.d(TAG, "Reached end of favorites playlist");
                clearFavoritesPlayback();
                return null;
            }

            // Find the next stream in the passed channels
            String nextStreamId = currentPlaybackQueue.get(nextIndex);

            // Linear search across all channels; the first matching stream is returned, and the
            // index advances only when a match is found.
            if (channels != null) {
                for (Channel channel : channels) {
                    if (channel != null && channel.getStreams() != null) {
                        for (Stream stream : channel.getStreams()) {
                            if (stream != null && nextStreamId.equals(stream.getId())) {
                                currentPlaybackIndex = nextIndex;
                                Log.d(TAG, "Next favorites stream: " + stream.getName());
                                return stream;
                            }
                        }
                    }
                }
            }

            // Next stream not found - clear context
            Log.d(TAG, "Next favorites stream not found, clearing context");
            // A missing next stream ends playback rather than skipping ahead to later queue
            // entries.
            clearFavoritesPlayback();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Could not resolve next favorites stream", e);
            clearFavoritesPlayback();
            return null;
        }
    }
}
