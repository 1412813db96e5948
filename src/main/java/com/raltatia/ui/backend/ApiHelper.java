package com.raltatia.ui.backend;

import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.EventDvrStatus;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds models from the backend's JSON objects. Required fields are read with getX, so a
 * malformed object throws JSONException, which callers use to skip it.
 */
public class ApiHelper {

    private ApiHelper() {
    }

    /**
     * Reads a video item: id and name are required; description defaults to "" (screens call
     * isEmpty on it), the rest keeps the model's defaults when absent. Access, ticket and sources
     * are read by the screens that need them.
     */
    public static Video getVideoFromJson(JSONObject json) throws JSONException {
        Video video = new Video(json.getInt("id"), json.getString("name"));
        video.setDescription(json.optString("description", ""));
        if (json.has("img")) {
            JSONObject img = json.getJSONObject("img");
            video.setImageUrl(img.optString("medium", null));
            // The large image falls back to the medium one, so it is null only when both are
            // absent.
            video.setBigImageUrl(img.optString("large", video.getImageUrl()));
        }
        video.setDuration(json.optLong("duration", 0));
        video.setRating((float) json.optDouble("rating", 0));
        video.setChannelId(json.optInt("channel_id", 0));
        video.setOwner(json.optString("owner", null));
        video.setAds(json.optBoolean("ads", false));
        if (json.has("category")) {
            JSONObject category = json.getJSONObject("category");
            video.setCategory(new VideoCategory(category.getInt("id"), category.getString("name")));
        }
        return video;
    }

    /**
     * Reads a DVR item. Its event's id identifies the recording everywhere.
     *
     * @param withVideo also read the recorded video (URL and duration); a recording without a
     *                  "video" object gets one named after the event, lasting as long as it.
     */
    public static Dvr getDvrFromJson(JSONObject json, boolean withVideo) throws JSONException {
        Dvr dvr = new Dvr();
        // Locale.US keeps the upper-casing the same on every device locale; the result must match
        // a DvrStatus constant name exactly, or valueOf throws.
        DvrStatus status = DvrStatus.valueOf(json.getString("status").toUpperCase(Locale.US));
        dvr.setStatus(status);

        Event event = getEventFromJson(json.getJSONObject("event"));
        // The event's status is mapped by name, so EventDvrStatus needs a constant with the same
        // name as every DvrStatus.
        event.setDvrStatus(EventDvrStatus.valueOf(status.name()));
        dvr.setEvent(event);
        // The recording's image falls back to its event's image, which may itself be null.
        dvr.setImageUrl(json.optString("img", event.getImageUrl()));

        JSONObject jsonChannel = json.getJSONObject("channel");
        // The channel number is "stb_number", falling back to "id". The getInt("id") argument is
        // evaluated even when "stb_number" exists, so a channel without "id" always throws.
        Channel channel = new Channel(jsonChannel.optInt("stb_number", jsonChannel.getInt("id")), jsonChannel.getString("name"));
        channel.setId(jsonChannel.getInt("id"));
        dvr.setChannel(channel);

        if (withVideo) {
            Video video;
            if (json.has("video")) {
                JSONObject jsonVideo = json.getJSONObject("video");
                video = getVideoFromJson(jsonVideo);
                if (jsonVideo.has("sources")) {
                    // Only the HLS source is kept; without one the URL stays null and playback
                    // shows the no-source message.
                    video.setUrl(jsonVideo.getJSONObject("sources").optString("hls", null));
                }
            } else {
                // The fallback video reuses the event id, so it matches the id the recording is
                // known by. Its URL is left unset.
                video = new Video(event.getId(), event.getName());
                video.setDescription(event.getDescription());
                video.setDuration(event.getDuration());
            }
            // An image missing from both the video and its "img" gets the recording's image.
            if (video.getImageUrl() == null) {
                video.setImageUrl(dvr.getImageUrl());
            }
            dvr.setVideo(video);
        }
        return dvr;
    }

    /**
     * Reads a guide event; start and end are Unix seconds, kept as start and duration.
     */
    static Event getEventFromJson(JSONObject json) throws JSONException {
        Event event = new Event(json.getInt("id"), json.getString("name"));
        event.setDescription(json.optString("description", ""));
        int start = json.getInt("start");
        event.setStart(start);
        // Duration is in seconds, e.g. start 1000 and end 4600 give 3600.
        event.setDuration(json.getInt("end") - start);
        event.setImageUrl(json.optString("img", null));
        event.setPpv(json.optBoolean("ppv", false));
        // A pay-per-view event without the flag counts as not bought
        event.setTicket(json.optBoolean("ticket", !event.isPpv()));
        event.setPurchaseUrl(json.optString("purchase_url", null));
        return event;
    }
}
