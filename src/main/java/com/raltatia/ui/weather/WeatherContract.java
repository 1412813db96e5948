package com.raltatia.ui.weather;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names of the weather provider: its authority, URIs and the columns of its weather table. One row
 * holds one day's forecast for one location setting ("City,CC", as Utils.getCachedLocation gives
 * it); days are the start of the UTC day in milliseconds and temperatures are in Celsius.
 */
public class WeatherContract {

    public static final String CONTENT_AUTHORITY = "com.raltatia.ui.weather";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    public static final String PATH_WEATHER = "weather";

    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    private WeatherContract() {
    }

    /**
     * @return the start of the UTC day holding the given time, in milliseconds
     */
    public static long normalizeDate(long millis) {
        // Java's remainder keeps the sign of millis, so only times from 1970 on round down. E.g.
        // 90,000,000 ms (one day and one hour) becomes 86,400,000.
        return millis - millis % DAY_IN_MILLIS;
    }

    public static final class WeatherEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_WEATHER).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_WEATHER;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_WEATHER;

        public static final String TABLE_NAME = "weather";

        public static final String COLUMN_LOCATION_SETTING = "location_setting";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_WEATHER_ID = "weather_id";
        public static final String COLUMN_SHORT_DESC = "short_desc";
        public static final String COLUMN_MIN_TEMP = "min";
        public static final String COLUMN_MAX_TEMP = "max";
        public static final String COLUMN_CITY_NAME = "city_name";
        public static final String COLUMN_COUNTRY_CODE = "country_code";

        private WeatherEntry() {
        }

        /**
         * The days from today on of a location.
         */
        public static Uri buildWeatherLocation(String locationSetting) {
            return CONTENT_URI.buildUpon().appendPath(locationSetting).build();
        }

        /**
         * The one day of a location that holds the given time.
         */
        public static Uri buildWeatherLocationWithDate(String locationSetting, long millis) {
            // The date segment is the normalized day, so any time within that day gives the same
            // URI and equals the stored rows' date.
            return CONTENT_URI.buildUpon().appendPath(locationSetting).appendPath(Long.toString(normalizeDate(millis))).build();
        }

        public static String getLocationSettingFromUri(Uri uri) {
            // Segment 0 is "weather". appendPath encodes the location, so a location holding a
            // slash still comes back as one segment.
            return uri.getPathSegments().get(1);
        }

        public static long getDateFromUri(Uri uri) {
            // Only valid for weather/LOCATION/DAY URIs; a shorter URI throws
            // IndexOutOfBoundsException here.
            return Long.parseLong(uri.getPathSegments().get(2));
        }
    }
}
