/*
 * Exposes an ExoPlayer's subtitle and caption tracks to UI code. It finds the first text renderer
 * that has track groups, lists that renderer's (group, track) index pairs, builds display names
 * for them, and switches a track on or off through the MappingTrackSelector's renderer-disabled
 * flag and selection override. Every public method recomputes the renderer index and groups from
 * the selector's current mapped track info, so nothing is cached and results change whenever
 * tracks are remapped. A per-channel choice is kept in private SharedPreferences as a JSON string.
 * saveTextTrackAutoStatus writes it and autoEnableTextTrack replays it.
 */
package com.raltatia.ui.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class TextTracksHelper {

    /**
     * Log tag, used only when saving a channel's subtitle status fails.
     */
    private static final String TAG = TextTracksHelper.class.getName();

    /**
     * Private preferences file shared by the save, load and remove methods; each channel gets its
     * own key, "channel_" followed by the channel id.
     */
    private static final String TEXT_TRACKS_HELPER_PREFERENCES_FILE = "TextTracksHelperPreferences";

    /**
     * Consulted only for renderer types, so renderer indexes from the selector's mapped info are
     * matched against this player's renderers.
     */
    private SimpleExoPlayer player;
    private MappingTrackSelector trackSelector;
    /**
     * Needed only to build an adaptive selection when an override covers more than one track.
     */
    private BandwidthMeter bandwidthMeter;

    public TextTracksHelper(SimpleExoPlayer player,
                            MappingTrackSelector trackSelector,
                            BandwidthMeter bandwidthMeter) {
        this.player = player;
        this.trackSelector = trackSelector;
        this.bandwidthMeter = bandwidthMeter;
    }

    /**
     * Returns -1 when no tracks are mapped yet or no text renderer has groups; it scans in the
     * same order and with the same tests as getTrackGroups, so both always point at the same
     * renderer.
     */
    public int getTextTrackIndex() {
        // Find the first text renderer that has track groups.
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        // The selector has no mapped info until it has mapped tracks, so null means "no text
        // tracks yet", not an error.
        if (info != null) {
            for (int rendererIndex = 0; rendererIndex < info.length; rendererIndex++) {
                final int trackType = player.getRendererType(rendererIndex);
                if (trackType == C.TRACK_TYPE_TEXT &&
                    info.getTrackGroups(rendererIndex).length > 0) {
                    return rendererIndex;
                }
            }
        }
        return -1;
    }

    public boolean hasTextTracks() {
        return (getTextTrackIndex() != -1);
    }

    /**
     * Reports true only when the renderer is enabled and an explicit override exists; an enabled
     * renderer playing the selector's own default choice without an override reports false.
     */
    public boolean textTracksEnabled() {
        final TrackGroupArray trackGroups = getTrackGroups();
        final int textTrackIndex = getTextTrackIndex();
        return (trackGroups != null &&
                textTrackIndex != -1 &&
                !trackSelector.getRendererDisabled(textTrackIndex) &&
                (trackSelector.getSelectionOverride(textTrackIndex, trackGroups) != null));
    }

    /**
     * Flattens every group of the text renderer into pairs, e.g. groups holding 2 and 1 tracks
     * give (0,0), (0,1), (1,0); returns an empty list when there is no text renderer.
     */
    public ArrayList<Pair<Integer, Integer>> getPairTrackList() {
        ArrayList<Pair<Integer, Integer>> pairTrackList = new ArrayList<>();
        TrackGroupArray trackGroups = getTrackGroups();
        if (trackGroups != null) {
            for (int groupIndex=0; groupIndex<trackGroups.length; groupIndex++) {
                TrackGroup trackGroup = trackGroups.get(groupIndex);
                for (int trackIndex=0; trackIndex<trackGroup.length; trackIndex++) {
                    pairTrackList.add(new Pair<>(groupIndex, trackIndex));
                }
            }
        }
        return pairTrackList;
    }

    /**
     * No range check is done; the pair must come from getPairTrackList on the same mapped info, or
     * get/getFormat are handed out-of-range indexes.
     */
    public String getTrackName(Pair<Integer, Integer> trackPair) {
        final TrackGroupArray trackGroups = getTrackGroups();
        if (trackGroups != null) {
            final int groupIndex = trackPair.first;
            final int trackIndex = trackPair.second;
            Format format = trackGroups.get(groupIndex).getFormat(trackIndex);
            String trackName;
            // A non-empty language code wins over the MIME-based fallbacks below.
            if (format.language != null && !format.language.isEmpty()) {
                // Codes map to English names, and several codes share one name, e.g. "iw" and "he"
                // both give "Hebrew", and "en" and "eng" both give "English".
                switch (format.language) {
                    case "af":
                        trackName = "Afrikaans";
                        break;
                    case "ar":
                        trackName = "Arabic";
                        break;
                    case "az":
                        trackName = "Azerbaijani";
                        break;
                    case "be":
                        trackName = "Belarusian";
                        break;
                    case "bg":
                        trackName = "Bulgarian";
                        break;
                    case "bn":
                        trackName = "Bengali";
                        break;
                    case "bo":
                        trackName = "Tibetan";
                        break;
                    case "bs":
                        trackName = "Bosnian";
                        break;
                    case "ca":
                        trackName = "Catalan";
                        break;
                    case "cs":
                        trackName = "Czech";
                        break;
                    case "cy":
                        trackName = "Welsh";
                        break;
                    case "da":
                        trackName = "Danish";
                        break;
                    case "de":
                        trackName = "German";
                        break;
                    case "el":
                        trackName = "Modern Greek";
                        break;
                    case "en":
                    case "eng":
                        trackName = "English";
                        break;
                    case "es":
                    case "spa":
                    case "esp":
                        trackName = "Spanish";
                        break;
                    case "et":
                        trackName = "Estonian";
                        break;
                    case "eu":
                        trackName = "Basque";
                        break;
                    case "fa":
                        trackName = "Persian";
                        break;
                    case "fi":
                        trackName = "Finnish";
                        break;
                    case "fj":
                        trackName = "Fijian";
                        break;
                    case "fo":
                        trackName = "Faroese";
                        break;
                    case "fr":
                    case "fre":
                        trackName = "French";
                        break;
                    case "ga":
                        trackName = "Irish";
                        break;
                    case "gd":
                        trackName = "Scottish Gaelic";
                        break;
                    case "gl":
                        trackName = "Galician";
                        break;
                    case "he":
                        trackName = "Hebrew";
                        break;
                    case "hi":
                        trackName = "Hindi";
                        break;
                    case "hr":
                        trackName = "Croatian";
                        break;
                    case "ht":
                        trackName = "Haitian";
                        break;
                    case "hu":
                        trackName = "Hungarian";
                        break;
                    case "hy":
                        trackName = "Armenian";
                        break;
                    case "id":
                    case "in":
                        trackName = "Indonesian";
                        break;
                    case "is":
                        trackName = "Icelandic";
                        break;
                    case "it":
                        trackName = "Italian";
                        break;
                    case "iw":
                        trackName = "Hebrew";
                        break;
                    case "ja":
                        trackName = "Japanese";
                        break;
                    case "ji":
                    case "yi":
                        trackName = "Yiddish";
                        break;
                    case "ka":
                        trackName = "Georgian";
                        break;
                    case "ko":
                        trackName = "Korean";
                        break;
                    case "la":
                        trackName = "Latin";
                        break;
                    case "lb":
                        trackName = "Luxembourgish";
                        break;
                    case "lt":
                        trackName = "Lithuanian";
                        break;
                    case "lv":
                        trackName = "Latvian";
                        break;
                    case "mk":
                        trackName = "Macedonian";
                        break;
                    case "ml":
                        trackName = "Malayalam";
                        break;
                    case "mn":
                        trackName = "Mongolian";
                        break;
                    case "mo":
                        trackName = "Moldavian";
                        break;
                    case "ms":
                        trackName = "Malay";
                        break;
                    case "mt":
                        trackName = "Maltese";
                        break;
                    case "nl":
                        trackName = "Dutch";
                        break;
                    case "no":
                        trackName = "Norwegian";
                        break;
                    case "pa":
                        trackName = "Panjabi";
                        break;
                    case "pl":
                        trackName = "Polish";
                        break;
                    case "pt":
                        trackName = "Portuguese";
                        break;
                    case "ro":
                        trackName = "Romanian";
                        break;
                    case "ru":
                        trackName = "Russian";
                        break;
                    case "sa":
                        trackName = "Sanskrit";
                        break;
                    case "sh":
                        trackName = "Serbo-Croatian";
                        break;
                    case "sk":
                        trackName = "Slovak";
                        break;
                    case "sl":
                        trackName = "Slovenian";
                        break;
                    case "sm":
                        trackName = "Samoan";
                        break;
                    case "so":
                        trackName = "Somali";
                        break;
                    case "sq":
                        trackName = "Albanian";
                        break;
                    case "sr":
                        trackName = "Serbian";
                        break;
                    case "sv":
                        trackName = "Swedish";
                        break;
                    case "sw":
                        trackName = "Swahili";
                        break;
                    case "ta":
                        trackName = "Tamil";
                        break;
                    case "th":
                        trackName = "Thai";
                        break;
                    case "tr":
                        trackName = "Turkish";
                        break;
                    case "ty":
                        trackName = "Tahitian";
                        break;
                    case "uk":
                        trackName = "Ukrainian";
                        break;
                    case "vi":
                        trackName = "Vietnamese";
                        break;
                    case "zh":
                        trackName = "Chinese";
                        break;
                    case "zu":
                        trackName = "Zulu";
                        break;
                    default:
                        // Unlisted codes are shown as they are, with only the first character
                        // upper-cased; the emptiness check above guarantees that character exists.
                        trackName = Character.toUpperCase(format.language.charAt(0)) +
                                format.language.substring(1);
                        break;
                }
            } else if (format.sampleMimeType != null && format.sampleMimeType.equals(MimeTypes.APPLICATION_CEA608)) {
                // The number is the 1-based index within its own group, e.g. track 0 gives "Closed
                // Captions 1", so tracks in different groups can get the same label.
                trackName = "Closed Captions " + (trackIndex+1);
            } else {
                trackName = "Subtitle " + (trackIndex+1);
            }
            return trackName;
        }
        // Reached only when there is no text renderer with groups.
        return "Unknown";
    }

    /**
     * Disabling alone would leave the old override in place, so it is also cleared; afterwards
     * isTextTrackEnabled returns false for every pair.
     */
    public void disableTextTracks() {
        final int textTrackIndex = getTextTrackIndex();
        if (textTrackIndex != -1) {
            trackSelector.setRendererDisabled(textTrackIndex, true);
            trackSelector.clearSelectionOverrides(textTrackIndex);
        }
    }

    public boolean enableTextTrack(Pair<Integer, Integer> groupAndTrackIndexesPair) {
        // Enable the text track at the given group and track indexes.
        // Return false if no text tracks are available; return true otherwise.
        final TrackGroupArray trackGroups = getTrackGroups();
        if (trackGroups == null) {
            return false;
        }
        final int textTrackIndex = getTextTrackIndex();
        if (textTrackIndex == -1) {
            return false;
        }
        final int groupIndex = groupAndTrackIndexesPair.first;
        final int newTrackIndex = groupAndTrackIndexesPair.second;
        // The temporary override is built with no tracks, so the result is a one-element array
        // holding just newTrackIndex.
        final int[] tracks = getTracksAdding(
                new MappingTrackSelector.SelectionOverride(
                    new FixedTrackSelection.Factory(),
                    groupIndex
                ),
                newTrackIndex
            );
        // A single track gets a fixed selection; several tracks would be chosen between adaptively
        // using the bandwidth meter.
        TrackSelection.Factory factory = (tracks.length == 1) ? new FixedTrackSelection.Factory() :
            new AdaptiveTrackSelection.Factory(bandwidthMeter);
        MappingTrackSelector.SelectionOverride override =
                new MappingTrackSelector.SelectionOverride(factory, groupIndex, tracks);
        // Replaces any earlier override on this renderer, so only the given group and track stay
        // selected.
        trackSelector.setSelectionOverride(textTrackIndex, trackGroups, override);
        // Re-enable the whole renderer (don't only apply the new track selection override above).
        trackSelector.setRendererDisabled(textTrackIndex, false);
        return true;
    }

    /**
     * Does nothing when no status is saved, no text renderer exists, the saved renderer index
     * differs, the saved pair is no longer present, or the JSON cannot be read.
     */
    public void autoEnableTextTrack(Context context,
                                    int channelId) {
        // Retrieve the subtitle track to auto-enable from shared preferences and apply it.
        String subtitleTrackStatus = context.getSharedPreferences(TEXT_TRACKS_HELPER_PREFERENCES_FILE, Context.MODE_PRIVATE).
                getString("channel_"+channelId, null);
        if (subtitleTrackStatus == null) {
            return;
        }
        try {
            JSONObject statusObject = new JSONObject(subtitleTrackStatus);
            // getInt throws JSONException for a missing or non-numeric key; the catch below
            // swallows it, so a malformed entry just leaves subtitles as they are.
            final int statusTextTracksIndex = statusObject.getInt("textTrackIndex");
            final int statusGroupIndex = statusObject.getInt("groupIndex");
            final int statusTrackIndex = statusObject.getInt("trackIndex");
            final int currentTextTracksIndex = getTextTrackIndex();
            if (currentTextTracksIndex != -1) {
                // Group and track indexes are only meaningful for the renderer they were saved
                // with, so a different current renderer index skips the restore.
                if (statusTextTracksIndex == currentTextTracksIndex) {
                    // Found the renderer to enable.
                    ArrayList<Pair<Integer, Integer>> pairTrackList = getPairTrackList();
                    // The linear search checks that the saved pair still exists in the current
                    // groups, so stale indexes never reach enableTextTrack.
                    for (Pair<Integer, Integer> groupAndTrackIndexesPair : pairTrackList) {
                        int groupIndex = groupAndTrackIndexesPair.first;
                        int trackIndex = groupAndTrackIndexesPair.second;
                        if (groupIndex == statusGroupIndex &&
                            trackIndex == statusTrackIndex) {
                            // Found the track to enable.
                            enableTextTrack(groupAndTrackIndexesPair);
                            // Group and track pairs are unique in the list, so at most one match
                            // can exist.
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {}
    }

    /**
     * The pair is stored as given without checking it against the current groups; nothing is
     * written when there is no text renderer, and an existing entry for the channel is
     * overwritten.
     */
    public void saveTextTrackAutoStatus(Context context,
                                        int channelId,
                                        Pair<Integer, Integer> groupAndTrackIndexesPair) {
        // Save the text track to auto-enable to shared preferences.
        // The auto status is saved as a JSON object string that looks like this:
        // {"textTrackIndex": 2, "groupIndex": 1, "trackIndex": 0}.
        JSONObject statusObject = new JSONObject();
        try {
            final int textTrackIndex = getTextTrackIndex();
            if (textTrackIndex != -1) {
                statusObject.put("textTrackIndex", textTrackIndex);
                statusObject.put("groupIndex", groupAndTrackIndexesPair.first);
                statusObject.put("trackIndex", groupAndTrackIndexesPair.second);
                SharedPreferences.Editor editor = context.getSharedPreferences(TEXT_TRACKS_HELPER_PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
                editor.putString("channel_"+channelId, statusObject.toString());
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a following autoEnableTextTrack already sees the new value.
                editor.apply();
            }
        } catch (JSONException e) {
            Log.w(TAG, "Could not save subtitle status for channel "+channelId+": "+e.getMessage(), e);
        }
    }

    /**
     * Removing a key that was never saved is harmless.
     */
    public void removeTextTrackAutoStatus(Context context,
                                          int channelId) {
        // Remove the text track to auto-enable from shared preferences.
        SharedPreferences.Editor editor = context.getSharedPreferences(TEXT_TRACKS_HELPER_PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
        editor.remove("channel_"+channelId);
        editor.apply();
    }

    /**
     * Looks only at the override and not at the renderer-disabled flag; disableTextTracks clears
     * overrides, so tracks it turns off still read as not enabled.
     */
    public boolean isTextTrackEnabled(Pair<Integer, Integer> groupAndTrackIndexesPair) {
        final TrackGroupArray trackGroups = getTrackGroups();
        if (trackGroups == null) {
            return false;
        }
        final int textTrackIndex = getTextTrackIndex();
        if (textTrackIndex == -1) {
            return false;
        }
        // There must be an override for this renderer and these groups, and it must be non-null,
        // before its group and tracks can be compared.
        if (!trackSelector.hasSelectionOverride(textTrackIndex, trackGroups)) {
            // No selection override.
            return false;
        }
        MappingTrackSelector.SelectionOverride override =
                trackSelector.getSelectionOverride(textTrackIndex, trackGroups);
        if (override == null) {
            return false;
        }
        // For example, an override on group 1 with tracks [0] matches pair (1,0) but not (0,0) or
        // (1,1).
        if (override.groupIndex == groupAndTrackIndexesPair.first &&
            override.containsTrack(groupAndTrackIndexesPair.second)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same scan as getTextTrackIndex, but returns the renderer's groups instead of its
     * index.
     */
    private TrackGroupArray getTrackGroups() {
        // Return TrackGroupArray for the text tracks renderer or null if text tracks are not available.
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info == null) {
            return null;
        }
        for (int rendererIndex = 0; rendererIndex < info.length; rendererIndex++) {
            TrackGroupArray groups = info.getTrackGroups(rendererIndex);
            if (groups.length > 0) {
                final int trackType = player.getRendererType(rendererIndex);
                if (trackType == C.TRACK_TYPE_TEXT) {
                    return groups;
                }
            }
        }
        return null;
    }

    /**
     * Arrays.copyOf allocates a new array one slot longer, so the override's own array is left
     * unchanged; e.g. tracks [0, 2] with newTrackIndex 3 give [0, 2, 3].
     */
    private static int[] getTracksAdding(MappingTrackSelector.SelectionOverride override, int newTrackIndex) {
        int[] tracks = override.tracks;
        tracks = Arrays.copyOf(tracks, tracks.length + 1);
        // The new index goes in the last slot, which copyOf filled with zero.
        tracks[tracks.length - 1] = newTrackIndex;
        return tracks;
    }
}
