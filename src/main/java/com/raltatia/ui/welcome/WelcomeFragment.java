/*
 * Runs the home screen hosted by WelcomeActivity: a horizontal main menu, a recommendation panel
 * with a full cover image, and a small weather readout. Each onStart rebuilds all three:
 * initMainMenu fills the menu once application settings are processed, initRecommendations renders
 * a recommendation and rotates it on a Timer, and initWeather resolves the location through Api
 * before a CursorLoader reads the stored forecast. A local broadcast from WeatherSyncAdapter
 * restarts that loader, while onPause and onStop cancel the timer, Glide loads, receiver and snap
 * helper so the next onStart can attach fresh ones. Menu clicks go through
 * MainMenuItemOnClickListener, which animates the selection in touch mode before navigating.
 */
package com.raltatia.ui.welcome;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.raltatia.ui.R;
import com.raltatia.ui.account.AccountActivity;
import com.raltatia.ui.activity.LoginActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.Recommendations;
import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.dvr.DvrLibraryActivity;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnApplicationSettingsRetrieved;
import com.raltatia.ui.listener.OnSwipeTouchListener;
import com.raltatia.ui.model.Recommendation;
import com.raltatia.ui.speedtest.SpeedTestActivity;
import com.raltatia.ui.video.CategoryListingActivity;
import com.raltatia.ui.video.NetworkListingActivity;
import com.raltatia.ui.video.NetworksActivity;
import com.raltatia.ui.video.TopLevelCategoriesActivity;
import com.raltatia.ui.video.VideoPlaybackActivity;
import com.raltatia.ui.weather.WeatherContract;
import com.raltatia.ui.weather.WeatherSyncAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the loader callbacks itself, so loader id 0 is created, delivered and reset here; the
 * host must be a WelcomeActivity.
 */
public class WelcomeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Resolves to the fully qualified class name, com.raltatia.ui.welcome.WelcomeFragment, and
     * tags the error logs written by updateWeatherLocation.
     */
    private static final String TAG = WelcomeFragment.class.getPackage().getName() + '.' + WelcomeFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach. The rotation TimerTask and the location response
     * return early when it is null, since they can finish after the fragment has left its
     * activity.
     */
    private WelcomeActivity mWelcomeActivity;
    private ImageView mCoverImage;
    private FrameLayout mArrowLeft;
    private FrameLayout mArrowRight;
    private RecyclerView mMainMenu;
    /**
     * Created empty in initMainMenu; setupMainMenu later replaces its items in one setItems call.
     */
    private MainMenuAdapter mAdapter;
    /**
     * Non-null from the first onStart on; onStop detaches it so the next initMainMenu can attach a
     * new one to the same RecyclerView.
     */
    private MainMenuSnapHelper mMainMenuSnapHelper;
    private LinearLayout mRecommendation;
    private TextView mRecommendationTextLarge;
    private TextView mRecommendationTextSmall;
    private LinearLayout mRecommendationButton;
    private ImageView mRecommendationTextIcon;
    /**
     * Created by initRecommendations in onStart and used by renderRecommendation for both images,
     * so no recommendation may be rendered before onStart has run.
     */
    private RequestManager mGlide;
    /**
     * Non-null only between initRecommendations and onPause. The refresh callback reads null as a
     * sign that the fragment was paused and then schedules no rotation.
     */
    private Timer mRecommendationsTimer;
    /**
     * The item view that last took the selected look in touch mode; the next touch click animates
     * it back to normal size while the new item grows.
     */
    private View mPreviousMenuItem;
    private Api mApi;
    private TextView mWeatherIcon;
    private TextView mHighTempView;
    private View mWeatherDelimiter;
    private TextView mLocationView;

    // These indices are tied to WEATHER_DETAIL_COLUMNS.  If WEATHER_DETAIL_COLUMNS changes, these
    // must change.
    private static final int COL_WEATHER_MAX_TEMP = 0;
    private static final int COL_WEATHER_CONDITION_ID = 1;
    private static final int COL_LOCATION_CITY_NAME = 2;
    private static final int COL_LOCATION_COUNTRY_CODE = 3;
    /**
     * Projection passed to the CursorLoader; the position of each name is the index read in
     * onLoadFinished, for example "city_name" at position 2 is read through
     * COL_LOCATION_CITY_NAME.
     */
    private static final String[] WEATHER_DETAIL_COLUMNS = {
            "max",
            "weather_id",
            "city_name",
            "country_code"
    };

    /**
     * Listens for ACTION_WEATHER_SYNCED. Restarting loader 0 makes onCreateLoader build a new
     * query from the cached location and the current time, so the readout picks up the rows the
     * sync just wrote. It is registered only while the fragment is resumed.
     */
    private BroadcastReceiver mWeatherChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getLoaderManager().restartLoader(0, null, WelcomeFragment.this);
        }
    };

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast unless the host is a WelcomeActivity, because the menu, recommendations and
        // weather all use it as Context and cast its application to MyApplication.
        if (context instanceof WelcomeActivity) {
            mWelcomeActivity = (WelcomeActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must be an instance of WelcomeActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false since the fragment manager adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Swiping across the whole fragment view steps through the recommendations: left shows the
        // next one and right the previous one. When Recommendations returns null the swipe is not
        // consumed here and the base listener's result is returned instead.
        view.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public boolean onSwipeLeft() {
                Recommendation r = ((MyApplication) mWelcomeActivity.getApplication()).getRecommendations().getNext(true);
                if (r != null) {
                    renderRecommendation(r);
                    return true;
                }
                return super.onSwipeLeft();
            }

            @Override
            public boolean onSwipeRight() {
                Recommendation r = ((MyApplication) mWelcomeActivity.getApplication()).getRecommendations().getPrevious(true);
                if (r != null) {
                    renderRecommendation(r);
                    return true;
                }
                return super.onSwipeRight();
            }
        });
        mCoverImage = (ImageView) view.findViewById(R.id.cover_image);
        mArrowLeft = (FrameLayout) view.findViewById(R.id.arrow_left);
        mArrowRight = (FrameLayout) view.findViewById(R.id.arrow_right);
        mMainMenu = (RecyclerView) view.findViewById(R.id.main_menu);
        mMainMenu.setHasFixedSize(false);
        // Disabling state saving keeps the RecyclerView from restoring its saved state; the menu
        // is rebuilt from scratch on each onStart instead.
        mMainMenu.setSaveEnabled(false);
        // Spacing comes from a dimension resource, truncated to whole pixels by the int cast.
        mMainMenu.addItemDecoration(new MainMenuItemDecoration((int) getResources().getDimension(R.dimen.main_menu_item_padding)));
        mRecommendation = (LinearLayout) view.findViewById(R.id.recommendation);
        mRecommendationTextLarge = (TextView) view.findViewById(R.id.recommendation_text_large);
        mRecommendationTextSmall = (TextView) view.findViewById(R.id.recommendation_text_small);
        mRecommendationTextIcon = (ImageView) view.findViewById(R.id.recommendation_text_icon);
        mRecommendationButton = (LinearLayout) view.findViewById(R.id.recommendation_button);
        mWeatherIcon = (TextView) view.findViewById(R.id.weather_icon);
        mHighTempView = (TextView) view.findViewById(R.id.weather_high_temp);
        mWeatherDelimiter = view.findViewById(R.id.weather_delimiter);
        mLocationView = (TextView) view.findViewById(R.id.weather_location);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mApi must be set before the three init calls, because setupMainMenu checks login state
        // through it and initWeather requests the location through it.
        mApi = Api.getInstance(mWelcomeActivity.getApplicationContext());
        // Runs on every onStart, so each visit rebuilds the menu with the current login state and
        // reattaches the snap helper and scroll listener that onStop removed.
        initMainMenu();
        // Creates mGlide and the rotation timer; the timer only starts ticking once the first
        // refresh has arrived.
        initRecommendations();
        initWeather();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; sync broadcasts sent while the fragment is paused
        // are not received.
        LocalBroadcastManager.getInstance(mWelcomeActivity).registerReceiver(mWeatherChangedReceiver, new IntentFilter(WeatherSyncAdapter.ACTION_WEATHER_SYNCED));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(mWelcomeActivity).unregisterReceiver(mWeatherChangedReceiver);
        // Cancelling and then nulling the timer stops the rotation and also tells a refresh
        // callback still in flight not to schedule a new timer.
        if (mRecommendationsTimer != null) mRecommendationsTimer.cancel();
        mRecommendationsTimer = null;
        // Cancels any Glide request still targeting the cover image or the recommendation icon.
        Glide.clear(mCoverImage);
        Glide.clear(mRecommendationTextIcon);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The helper is null only if onStart never ran.
        if (mMainMenuSnapHelper != null) {
            // Detaches the snap helper and the scroll listener so the next onStart can attach new
            // ones to the same RecyclerView.
            mMainMenuSnapHelper.attachToRecyclerView(null);
            mMainMenu.clearOnScrollListeners();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mWelcomeActivity = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ignores id and args: the URI combines the cached location string with the current time
        // in milliseconds, so each restart queries for the moment it runs.
        String locationSetting = Utils.getCachedLocation(mWelcomeActivity);
        Uri weatherForLocationForTimeUri = WeatherContract.WeatherEntry.buildWeatherLocationWithDate(locationSetting, System.currentTimeMillis());

        return new CursorLoader(mWelcomeActivity,
                weatherForLocationForTimeUri,
                WEATHER_DETAIL_COLUMNS,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first row is read. For a row with max 21.5, city "Oslo" and country code "NO",
        // the readout shows the formatted temperature, the icon chosen by getWeatherIcon and
        // "Oslo, NO".
        if (data != null && data.moveToFirst()) {
            int weatherId = data.getInt(COL_WEATHER_CONDITION_ID);
            String icon = getWeatherIcon(weatherId);
            mWeatherIcon.setText(icon);
            mWeatherIcon.setVisibility(View.VISIBLE);

            double high = data.getDouble(COL_WEATHER_MAX_TEMP);
            String highString = Utils.formatTemperature(mWelcomeActivity, high);
            mHighTempView.setText(highString);
            mHighTempView.setVisibility(View.VISIBLE);

            mWeatherDelimiter.setVisibility(View.VISIBLE);

            String location = data.getString(COL_LOCATION_CITY_NAME) + ", " + data.getString(COL_LOCATION_COUNTRY_CODE);
            mLocationView.setText(location);
            mLocationView.setVisibility(View.VISIBLE);
        } else {
            String cachedLocation = Utils.getCachedLocation(mWelcomeActivity);
            if (cachedLocation != null && !cachedLocation.isEmpty()) {
                mLocationView.setText(cachedLocation);
                mLocationView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Wires the menu before its items exist: a snap helper whose snap callback does nothing, a
     * scroll listener for the edge arrows, a single-row layout manager that steers D-pad focus,
     * and an empty adapter. Items are added only when MyApplication reports the settings as
     * processed, which may be after this method returns.
     */
    private void initMainMenu() {
        mMainMenuSnapHelper = new MainMenuSnapHelper(false, new MainMenuSnapHelper.SnapListener() {
            @Override
            public void onSnap(int selectedItem) {

            }
        });
        mMainMenuSnapHelper.attachToRecyclerView(mMainMenu);
        mMainMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // One span, so one slot is enough; -1 is the preset value. The left arrow hides
                // once item 0 is completely visible and shows again as soon as it is not.
                int[] firstVisiblePositions = new int[]{-1};
                ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPositions(firstVisiblePositions);
                if (firstVisiblePositions[0] == 0) {
                    mArrowLeft.setVisibility(View.INVISIBLE);
                } else {
                    mArrowLeft.setVisibility(View.VISIBLE);
                }
                // Same test at the far end: with 6 items, a last completely visible position of 5
                // hides the right arrow, and any smaller position shows it.
                int[] lastVisiblePositions = new int[]{-1};
                ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPositions(lastVisiblePositions);
                int itemCount = recyclerView.getAdapter().getItemCount();
                if (lastVisiblePositions[0] == itemCount - 1) {
                    mArrowRight.setVisibility(View.INVISIBLE);
                } else {
                    mArrowRight.setVisibility(View.VISIBLE);
                }
            }
        });

        // Overrides D-pad focus inside the one-row menu so it moves strictly by adapter position
        // and does not leave the row sideways.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL) {
            @Override
            public View onInterceptFocusSearch(View focused, int direction) {
                View result;
                // The adapter position of the focused item; getPosition needs a view that belongs
                // to this layout.
                int position = getPosition(focused);

                switch (direction) {
                    // With 6 items and focus on position 5, moving right gives 6, which is not
                    // below getItemCount, so focus stays on the last item. findViewByPosition
                    // returns null when the next item is not laid out, which hands the search back
                    // to the normal focus finder.
                    case View.FOCUS_RIGHT:
                        position++;
                        if (position >= getItemCount()) {
                            result = focused;
                        } else {
                            result = findViewByPosition(position);
                        }
                        break;

                    case View.FOCUS_LEFT:
                        // At position 0 focus stays put instead of leaving the menu to the left.
                        if (position == 0) {
                            result = focused;
                        } else {
                            position--;
                            result = findViewByPosition(position);
                        }
                        break;
                    case View.FOCUS_UP:
                        // Up jumps straight to the recommendation action button when it is on
                        // screen; otherwise null lets the default focus search pick a target.
                        if (mRecommendationButton.isShown()) {
                            result = mRecommendationButton;
                        } else {
                            result = null;
                        }
                        break;
                    default:
                        result = super.onInterceptFocusSearch(focused, direction);
                }

                return result;
            }
        };
        mMainMenu.setLayoutManager(layoutManager);
        // The menu starts empty; setupMainMenu supplies the items.
        ArrayList<MainMenuItem> items = new ArrayList<>();
        mAdapter = new MainMenuAdapter(mWelcomeActivity, items);
        mMainMenu.setAdapter(mAdapter);
        ((MyApplication) mWelcomeActivity.getApplication()).processSettings(new OnApplicationSettingsRetrieved() {
            @Override
            public void onApplicationSettingsRetrieved(MyApplication myApplication) {
                setupMainMenu();
            }
        });
    }

    /**
     * Builds the item list, gives each item a click action, then hands the list to the adapter.
     * The layout listener is added first so that it sees the layout caused by setItems at the end.
     */
    private void setupMainMenu() {
        if (getActivity() == null) {
            return;
        }
        // One-shot: after layout it takes the first visible item and either plays the selection
        // animation on it and scrolls to it (touch mode), or requests focus on it so D-pad input
        // starts there. It removes itself so later layouts do not reselect the first item.
        mMainMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int[] firstVisiblePositions = new int[]{-1};
                ((StaggeredGridLayoutManager) mMainMenu.getLayoutManager()).findFirstVisibleItemPositions(firstVisiblePositions);
                // holder is null when nothing is laid out, for example with an empty list; then no
                // item is selected, but the listener is still removed.
                RecyclerView.ViewHolder holder = mMainMenu.findViewHolderForAdapterPosition(firstVisiblePositions[0]);
                if (holder != null) {
                    if (holder.itemView.isInTouchMode()) {
                        // A throwaway listener reuses the click animation to give the first item
                        // its selected look without starting an activity; its only action is the
                        // scroll.
                        new MainMenuItemOnClickListener() {
                            @Override
                            void onAnimationEnd() {
                                mMainMenu.scrollToPosition(firstVisiblePositions[0]);
                            }
                        }.onClick(holder.itemView);
                    } else {
                        holder.itemView.requestFocus();
                    }
                }
                mMainMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        List<MainMenuItem> items = new ArrayList<>();
        List<MainMenuItem> configItems = ((MyApplication) getActivity().getApplication()).getMainMenuItems();
        // With no configured items a built-in list of six is used: account when logged in, login
        // otherwise, then guide, video library, live channels, DVR library and speed test. Login
        // state is read here, so the account or login entry is chosen again on each onStart.
        if (configItems.size() == 0) {
            if (mApi.isLoggedIn()) {
                MainMenuItem item = new MainMenuItem(getString(R.string.title_my_account));
                item.setIcon("main_menu_account");
                item.setOnClickListener(new MainMenuItemOnClickListener() {
                    @Override
                    void onAnimationEnd() {
                        Intent intent = new Intent(mWelcomeActivity, AccountActivity.class);
                        startActivity(intent);
                    }
                });
                items.add(item);
            } else {
                MainMenuItem item = new MainMenuItem(getString(R.string.title_login));
                item.setIcon("main_menu_login");
                item.setOnClickListener(new MainMenuItemOnClickListener() {
                    @Override
                    void onAnimationEnd() {
                        Intent intent = new Intent(mWelcomeActivity, LoginActivity.class);
                        startActivity(intent);
                    }
                });
                items.add(item);
            }
            MainMenuItem item = new MainMenuItem(getString(R.string.title_channel_guide));
            item.setIcon("main_menu_guide");
            item.setOnClickListener(new MainMenuItemOnClickListener() {
                @Override
                void onAnimationEnd() {
                    Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                    // ChannelActivity chooses its starting screen from INITIAL_FRAGMENT.
                    intent.putExtra("INITIAL_FRAGMENT", ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                    startActivity(intent);
                }
            });
            items.add(item);

            item = new MainMenuItem(getString(R.string.title_video_library));
            item.setIcon("main_menu_ondemand");
            item.setOnClickListener(new MainMenuItemOnClickListener() {
                @Override
                void onAnimationEnd() {
                    Intent intent = new Intent(mWelcomeActivity, TopLevelCategoriesActivity.class);
                    startActivity(intent);
                }
            });
            items.add(item);
            item = new MainMenuItem(getString(R.string.title_live_channels));
            item.setIcon("main_menu_channels");
            item.setOnClickListener(new MainMenuItemOnClickListener() {
                @Override
                void onAnimationEnd() {
                    Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                    intent.putExtra("INITIAL_FRAGMENT", ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                    startActivity(intent);
                }
            });
            items.add(item);
            item = new MainMenuItem(getString(R.string.title_dvr_library));
            item.setIcon("main_menu_dvr");
            item.setOnClickListener(new MainMenuItemOnClickListener() {
                @Override
                void onAnimationEnd() {
                    Intent intent;
                    // Login is checked at click time, not when the menu was built; a logged-out
                    // user gets a toast and the login screen instead of the DVR library.
                    if (mApi.isLoggedIn()) {
                        intent = new Intent(mWelcomeActivity, DvrLibraryActivity.class);
                    } else {
                        Toast.makeText(mWelcomeActivity, R.string.login_required_dvr, Toast.LENGTH_LONG).show();
                        intent = new Intent(mWelcomeActivity, LoginActivity.class);
                    }
                    startActivity(intent);
                }
            });
            items.add(item);
            item = new MainMenuItem(getString(R.string.title_activity_speed_test));
            item.setIcon("main_menu_speedtest");
            item.setOnClickListener(new MainMenuItemOnClickListener() {
                @Override
                void onAnimationEnd() {
                    Intent intent = new Intent(mWelcomeActivity, SpeedTestActivity.class);
                    startActivity(intent);
                }
            });
            items.add(item);
        } else {
            // Each configured item keeps its own title and icon and gets the click action for its
            // target. "account" is kept only when logged in and "login" only when logged out;
            // "radio", "apps", "settings" and any target not listed add no item, so the menu can
            // be shorter than the configuration.
            for (final MainMenuItem item : configItems) {
                switch (item.getTarget()) {
                    case "video_library":
                        item.setOnClickListener(new MainMenuItemOnClickListener() {
                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(mWelcomeActivity, TopLevelCategoriesActivity.class);
                                startActivity(intent);
                            }
                        });
                        items.add(item);
                        break;
                    case "video_library_category":
                        item.setOnClickListener(new MainMenuItemOnClickListener() {
                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(getActivity(), CategoryListingActivity.class);
                                intent.putExtra("category_id", item.getTargetId());
                                startActivity(intent);
                            }
                        });
                        items.add(item);
                        break;
                    case "video_library_networks":
                        item.setOnClickListener(new MainMenuItemOnClickListener() {
                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(getActivity(), NetworksActivity.class);
                                startActivity(intent);
                            }
                        });
                        items.add(item);
                        break;
                    case "video_library_network":
                        item.setOnClickListener(new MainMenuItemOnClickListener() {
                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(getActivity(), NetworkListingActivity.class);
                                // The network listing receives its id under the "category_id" key
                                // as well.
                                intent.putExtra("category_id", item.getTargetId());
                                startActivity(intent);
                            }
                        });
                        items.add(item);
                        break;
                    case "video_library_player":
                        item.setOnClickListener(new MainMenuItemOnClickListener() {
                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
                                intent.putExtra("video_id", item.getTargetId());
                                startActivity(intent);
                            }
                        });
                        items.add(item);
                        break;
                    case "account":
                        if (mApi.isLoggedIn()) {
                            item.setOnClickListener(new MainMenuItemOnClickListener() {
                                @Override
                                void onAnimationEnd() {
                                    Intent intent = new Intent(mWelcomeActivity, AccountActivity.class);
                                    startActivity(intent);
                                }
                            });
                            items.add(item);
                        }
                        break;
                    case "channels":
                        item.setOnClickListener(new MainMenuItemOnClickListener() {
                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                                intent.putExtra("INITIAL_FRAGMENT", ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                                // A target id of 0 or less opens the channel list without a
                                // "channel_id" extra; a positive id such as 12 is passed on.
                                if (item.getTargetId() > 0) {
                                    intent.putExtra("channel_id", item.getTargetId());
                                }
                                startActivity(intent);
                            }
                        });
                        items.add(item);
                        break;
                    case "channel":
                        item.setOnClickListener(new MainMenuItemOnClickListener() {
                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                                // Same as "channels", but ChannelActivity starts on its player
                                // screen.
                                intent.putExtra("INITIAL_FRAGMENT", ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
                                if (item.getTargetId() > 0) {
                                    intent.putExtra("channel_id", item.getTargetId());
                                }
                                startActivity(intent);
                            }
                        });
                        items.add(item);
                        break;
                    case "guide":
                        item.setOnClickListener(new MainMenuItemOnClickListener() {
                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                                intent.putExtra("INITIAL_FRAGMENT", ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                                if (item.getTargetId() > 0) {
                                    intent.putExtra("channel_id", item.getTargetId());
                                }
                                startActivity(intent);
                            }
                        });
                        items.add(item);
                        break;
                    case "dvr":
                        item.setOnClickListener(new MainMenuItemOnClickListener() {
                            @Override
                            void onAnimationEnd() {
                                Intent intent;
                                if (mApi.isLoggedIn()) {
                                    intent = new Intent(mWelcomeActivity, DvrLibraryActivity.class);
                                } else {
                                    Toast.makeText(mWelcomeActivity, R.string.login_required_dvr, Toast.LENGTH_LONG).show();
                                    intent = new Intent(mWelcomeActivity, LoginActivity.class);
                                }
                                startActivity(intent);
                            }
                        });
                        items.add(item);
                        break;
                    case "login":
                        if (!mApi.isLoggedIn()) {
                            item.setOnClickListener(new MainMenuItemOnClickListener() {
                                @Override
                                void onAnimationEnd() {
                                    Intent intent = new Intent(mWelcomeActivity, LoginActivity.class);
                                    startActivity(intent);
                                }
                            });
                            items.add(item);
                        }
                        break;
                    // These targets are recognised but produce no menu entry.
                    case "radio":
                        break;
                    case "apps":
                        break;
                    case "settings":
                        break;
                    case "speed_test":
                        item.setOnClickListener(new MainMenuItemOnClickListener() {
                            @Override
                            void onAnimationEnd() {
                                Intent intent = new Intent(mWelcomeActivity, SpeedTestActivity.class);
                                startActivity(intent);
                            }
                        });
                        items.add(item);
                        break;
                }
            }
        }
        // Replaces the adapter's list in one call; the resulting layout fires the one-shot
        // listener added above.
        mAdapter.setItems(items);
    }

    /**
     * Binds Glide to this fragment and creates the timer before the refresh starts, so the
     * callback can tell whether onPause has happened in between. The first callback renders the
     * next recommendation at once and then starts the periodic rotation.
     */
    private void initRecommendations() {
        mGlide = Glide.with(this);
        mRecommendationsTimer = new Timer();
        final MyApplication app = (MyApplication) mWelcomeActivity.getApplication();
        app.getRecommendations().refreshIfNeeded(new Recommendations.RefreshedListener() {
            @Override
            public void onRefresh(Recommendations recommendations) {
                Recommendation r = recommendations.getNext(true);
                if (r != null) renderRecommendation(r);

                // Cancels any timer left from an earlier refresh so two rotations never run
                // together. A cancelled Timer can't be scheduled again, which is why a new one is
                // created. No timer means onPause came first, and the next onStart starts again.
                if (mRecommendationsTimer == null) return;
                mRecommendationsTimer.cancel();
                mRecommendationsTimer = new Timer();
                // getRotationInterval is in seconds: an interval of 15 gives a first tick after
                // 15000 ms and one every 15000 ms after that. Timer rejects a period of zero or
                // less with IllegalArgumentException, so the interval must be at least 1.
                mRecommendationsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mWelcomeActivity == null) return;
                        mWelcomeActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                app.getRecommendations().refreshIfNeeded(new Recommendations.RefreshedListener() {
                                    @Override
                                    public void onRefresh(Recommendations recommendations) {
                                        // Each tick refreshes if needed and shows the next
                                        // recommendation; unlike the swipe handlers and the first
                                        // render it calls getNext without an argument.
                                        Recommendation r = recommendations.getNext();
                                        if (r != null) renderRecommendation(r);
                                    }
                                });
                            }
                        });
                    }
                }, recommendations.getRotationInterval() * 1000, recommendations.getRotationInterval() * 1000);
            }
        });
    }

    /**
     * Swaps the cover image straight away with a 500 ms crossfade, while the text panel shrinks
     * and fades out over 300 ms, takes the new texts, icon and button action at the end of that
     * animation, and grows back over 500 ms. Visibility and alpha are reset first so the fade-out
     * starts from a visible panel even on the first call.
     */
    private void renderRecommendation(final Recommendation recommendation) {
        mGlide.load(recommendation.getCoverImage()).crossFade(500).into(mCoverImage);

        mRecommendation.setVisibility(View.VISIBLE);
        mRecommendation.setAlpha(1.0f);
        mRecommendation.animate().withLayer().alpha(0.0f).scaleX(0.0f).scaleY(0.0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Recommendation texts are parsed as HTML markup.
                mRecommendationTextLarge.setText(Html.fromHtml(recommendation.getTextLarge()));

                String textIcon = recommendation.getTextIcon();
                // With an icon the large text gets 2 lines and the small text 1; without it they
                // get 4 and 2, using the space the icon would take.
                if (textIcon != null && !textIcon.isEmpty()) {
                    // img
                    mRecommendationTextIcon.layout(0, 0, 0, 0);
                    // dontAnimate shows the icon without Glide's own transition, since the panel
                    // itself is animating in.
                    mGlide.load(textIcon).dontAnimate().into(mRecommendationTextIcon);
                    mRecommendationTextIcon.setVisibility(View.VISIBLE);
                    mRecommendationTextLarge.setMaxLines(2);
                    mRecommendationTextSmall.setMaxLines(1);
                } else {
                    // no img
                    mRecommendationTextIcon.setVisibility(View.GONE);
                    mRecommendationTextLarge.setMaxLines(4);
                    mRecommendationTextSmall.setMaxLines(2);
                }

                String textSmall = recommendation.getTextSmall();
                // Null or empty small text hides its view so it takes no space.
                if (textSmall != null && !textSmall.isEmpty()) {
                    mRecommendationTextSmall.setText(Html.fromHtml(textSmall));
                    mRecommendationTextSmall.setVisibility(View.VISIBLE);
                } else {
                    mRecommendationTextSmall.setVisibility(View.GONE);
                }

                // The button appears only for a non-empty action target, and its listener is
                // replaced on every render, so it opens the destination of the recommendation now
                // shown.
                final String target = recommendation.getActionTarget();
                if (target != null && !target.isEmpty()) {
                    mRecommendationButton.setVisibility(View.VISIBLE);
                    mRecommendationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent;
                            // "channels" ignores the action id, "channel" and "radio" both open
                            // the player with it, and "guide" as well as any unknown target such
                            // as "news" opens the guide, adding the channel id only when it is
                            // above 0.
                            switch (target) {
                                case "video_library":
                                    intent = new Intent(mWelcomeActivity, TopLevelCategoriesActivity.class);
                                    startActivity(intent);
                                    break;
                                case "video_library_category":
                                    intent = new Intent(mWelcomeActivity, CategoryListingActivity.class);
                                    intent.putExtra("category_id", recommendation.getActionId());
                                    startActivity(intent);
                                    break;
                                case "video_library_network":
                                    intent = new Intent(mWelcomeActivity, NetworkListingActivity.class);
                                    intent.putExtra("category_id", recommendation.getActionId());
                                    startActivity(intent);
                                    break;
                                case "video_library_player":
                                    intent = new Intent(mWelcomeActivity, VideoPlaybackActivity.class);
                                    intent.putExtra("video_id", recommendation.getActionId());
                                    startActivity(intent);
                                    break;
                                case "channels":
                                    intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                                    intent.putExtra("INITIAL_FRAGMENT", ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                                    startActivity(intent);
                                    break;
                                case "channel":
                                    intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                                    intent.putExtra("INITIAL_FRAGMENT", ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
                                    intent.putExtra("channel_id", recommendation.getActionId());
                                    startActivity(intent);
                                    break;
                                case "radio":
                                    intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                                    intent.putExtra("INITIAL_FRAGMENT", ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
                                    intent.putExtra("channel_id", recommendation.getActionId());
                                    startActivity(intent);
                                    break;
                                case "guide":
                                default:
                                    intent = new Intent(mWelcomeActivity, ChannelActivity.class);
                                    intent.putExtra("INITIAL_FRAGMENT", ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                                    if (recommendation.getActionId() > 0) {
                                        intent.putExtra("channel_id", recommendation.getActionId());
                                    }
                                    startActivity(intent);
                                    break;
                            }
                        }
                    });
                } else {
                    mRecommendationButton.setVisibility(View.GONE);
                }

                mRecommendation.animate().withLayer().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(500).start();
            }
        }).start();
    }

    private void initWeather() {
        // The weather icon is text: getWeatherIcon returns string resources meant to be drawn with
        // this asset font, so the typeface is set before any icon text is shown.
        Typeface weatherFont = Typeface.createFromAsset(mWelcomeActivity.getAssets(), "fonts/weather.ttf");
        mWeatherIcon.setTypeface(weatherFont);

        // If the location from cache is empty or if the device has reconnected to another IP, get the intial weather details to start fresh,
        // else create the adapter with the weather details from the sync
        String locationSaved = Utils.getCachedLocation(mWelcomeActivity);
        if (locationSaved == null || locationSaved.isEmpty()) {
            updateWeatherLocation();
        } else {
            String locationIpSaved = Utils.getCachedLocationIp(mWelcomeActivity);
            String locationIpCurrent = Utils.getIPAddress(true);
            // A saved IP that differs from the current address counts as a move, so the location
            // is looked up again; with a match the sync starts on the saved location.
            if (locationIpSaved == null || locationIpSaved.isEmpty() || locationIpSaved.compareTo(locationIpCurrent) != 0) {
                updateWeatherLocation();
            } else {
                WeatherSyncAdapter.initializeSyncAdapter(mWelcomeActivity);
            }
        }
        // Restarted whichever branch ran, so rows already stored for the cached location show at
        // once; a lookup that saves a new location only shows after the next sync broadcast
        // restarts the loader.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Asks Api for the location and, on a status of 200, saves location, units, address and
     * timezone before starting the weather sync. Any other status is ignored and errors are only
     * logged, so the cached values stay as they were.
     */
    private void updateWeatherLocation() {
        mApi.getLocation(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response can arrive after onDetach; without a host there is nothing to save
                // into.
                if (mWelcomeActivity == null) {
                    return;
                }
                try {
                    // All keys are read before anything is saved, so a missing key throws
                    // JSONException before the dialog or any saving, leaving the previous location
                    // intact.
                    int status = response.getInt("status");
                    if (status == 200) {
                        JSONObject location = response.getJSONObject("location");
                        String countryCode = location.getJSONObject("country").getString("code");
                        String city = location.getString("city");
                        // For city "Oslo" and code "NO" this gives "Oslo,NO", the string
                        // onLoadFinished shows when no weather row exists.
                        String newLocation = city + "," + countryCode;
                        String timezone = response.getString("timezone");
                        // The server timezone is compared with the cached one, not the device's;
                        // ensureTimezone then compares it with the device. Because setTimezone
                        // below saves it, the dialog is offered at most once per new timezone
                        // value, whatever the user chooses.
                        String savedTimezone = Utils.getCachedTimezone(mWelcomeActivity);

                        // Check the timezone
                        if (savedTimezone == null || savedTimezone.isEmpty() || !savedTimezone.equals(timezone)) {
                            ensureTimezone(timezone); // Do something if the timezone is different from the default timezone set in the device
                        }
                        // Only "US", in any letter case, selects imperial units; every other code,
                        // such as "NO", selects metric.
                        if (countryCode.toUpperCase().compareTo("US") == 0) {
                            Utils.setWeatherUnits(mWelcomeActivity, getString(R.string.pref_units_imperial));
                        } else {
                            Utils.setWeatherUnits(mWelcomeActivity, getString(R.string.pref_units_metric));
                        }

                        // Save the new location and start the weather sync
                        Utils.setLocation(mWelcomeActivity, newLocation);
                        // The current address is saved with the location so initWeather can spot a
                        // later change of network.
                        Utils.setLocationIp(mWelcomeActivity, Utils.getIPAddress(true));
                        Utils.setTimezone(mWelcomeActivity, timezone);
                        WeatherSyncAdapter.initializeSyncAdapter(mWelcomeActivity);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, TextUtils.isEmpty(error.getMessage()) ? error.toString() : error.getMessage());
            }
        });
    }

    /**
     * Offers to change the device timezone when it behaves differently from the server's. Null or
     * empty input does nothing. TimeZone.getTimeZone returns GMT for an ID it does not recognise,
     * so an unknown ID is compared as GMT.
     */
    private void ensureTimezone(String timezone) {
        if (timezone == null || timezone.isEmpty()) {
            return;
        }
        final TimeZone serverTimezone = TimeZone.getTimeZone(timezone);
        final TimeZone defaultTimezone = TimeZone.getDefault();
        // hasSameRules compares offset and daylight-saving rules, not IDs, so two different IDs
        // with identical rules show no dialog.
        if (!defaultTimezone.hasSameRules(serverTimezone)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.incorrect_timezone_title);
            builder.setMessage(getString(R.string.incorrect_timezone_message, defaultTimezone.getDisplayName(), serverTimezone.getDisplayName()));
            builder.setPositiveButton(R.string.incorrect_timezone_positive_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Setting the system timezone needs a permission the app may lack; the
                    // SecurityException becomes a failure toast instead of a crash. If the service
                    // is null nothing happens and no toast appears.
                    AlarmManager am = (AlarmManager) mWelcomeActivity.getSystemService(Context.ALARM_SERVICE);
                    if (am != null) {
                        try {
                            am.setTimeZone(serverTimezone.getID());
                            Toast.makeText(mWelcomeActivity, getString(R.string.incorrect_timezone_success, serverTimezone.getDisplayName()), Toast.LENGTH_SHORT).show();
                        } catch (SecurityException e) {
                            Toast.makeText(mWelcomeActivity, R.string.update_timezone_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Only dismisses; the caller caches this timezone afterwards, so the prompt does not
            // come back for the same value.
            builder.setNegativeButton(R.string.incorrect_timezone_negative_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.setNeutralButton(R.string.incorrect_timezone_neutral_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Opens the system date and time settings so the user can change the timezone
                    // by hand.
                    Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                    startActivity(intent);
                }
            });
            AlertDialog alert = builder.show();
            // Focus goes to the positive button so a D-pad select applies the server timezone by
            // default.
            Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            button.requestFocus();
        }
    }

    /**
     * Maps a numeric weather condition id to an icon string, first by exact id and then by its
     * hundreds digit via integer division. Examples: 800 gives sunny before the group test, where
     * it would otherwise fall to cloudy; 804 gives 8 and cloudy; 511 gives 5 and rain mix; 521
     * gives showers. Ids whose group is not listed, such as 450, return the empty string, so the
     * icon view shows nothing.
     */
    private String getWeatherIcon(int weatherId) {
        String icon = "";
        if (weatherId == 800) {
            icon = getString(R.string.weather_sunny);
        } else {
            switch (weatherId / 100) {
                case 2: icon = getString(R.string.weather_thunderstorm); break;
                case 3: icon = getString(R.string.weather_sprinkle); break;
                case 5:
                    switch (weatherId) {
                        case 520:
                        case 521:
                        case 522:
                            icon = getString(R.string.weather_showers);
                            break;
                        case 531:
                            icon = getString(R.string.weather_showers);
                            break;
                        case 511:
                            icon = getString(R.string.weather_rain_mix);
                            break;
                        default:
                            icon = getString(R.string.weather_rain);
                            break;
                    }
                    break;
                case 6: icon = getString(R.string.weather_snow); break;
                case 7: icon = getString(R.string.weather_foggy); break;
                case 8:
                    switch (weatherId) {
                        case 801:
                        case 802:
                            icon = getString(R.string.weather_day_sunny_overcast);
                            break;
                        default:
                            icon = getString(R.string.weather_cloudy);
                            break;
                    }
                    break;
            }
        }
        return icon;
    }

    /**
     * Click handler for menu items that delays navigation until the selection animation finishes.
     * In touch mode the previously selected item fades in from scale 1.5163934 down to 1 and gets
     * the normal text size, while the clicked item fades in from 0.5163934 up to 1, becomes
     * selected and, at the end, gets the focused text size before onAnimationEnd runs. Outside
     * touch mode onAnimationEnd runs at once with no animation.
     */
    abstract class MainMenuItemOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            if (view.isInTouchMode()) {
                if (mPreviousMenuItem != null) {
                    final View previousMenuItem = mPreviousMenuItem;
                    // The old item is deselected immediately; only its text size waits for the end
                    // of the animation.
                    mPreviousMenuItem.setSelected(false);
                    mPreviousMenuItem.requestLayout();
                    mPreviousMenuItem.setAlpha(0.0f);
                    mPreviousMenuItem.setScaleX(1.5163934f);
                    mPreviousMenuItem.setScaleY(1.5163934f);
                    mPreviousMenuItem.animate()
                            .withLayer()
                            .alpha(1.0f)
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(300)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // If the fragment lost its activity during the 300 ms
                                    // animation, resources are unavailable and the step is
                                    // skipped; for the clicked item this also skips
                                    // onAnimationEnd, so no navigation happens.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // The title TextView is cached in the item view's tag after
                                    // the first lookup, so item view tags must not be used for
                                    // anything else.
                                    TextView titleView = (TextView) previousMenuItem.getTag();
                                    if (titleView == null) {
                                        titleView = (TextView) previousMenuItem.findViewById(R.id.title);
                                        previousMenuItem.setTag(titleView);
                                    }
                                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_menu_item_text_size));
                                }
                            })
                            .start();
                }
                view.setSelected(true);
                view.requestLayout();
                view.setAlpha(0.0f);
                view.setScaleX(0.5163934f);
                view.setScaleY(0.5163934f);
                view.animate()
                        .withLayer()
                        .alpha(1.0f)
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(300)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                TextView titleView = (TextView) view.getTag();
                                if (titleView == null) {
                                    titleView = (TextView) view.findViewById(R.id.title);
                                    view.setTag(titleView);
                                }
                                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_menu_item_text_size_focused));
                                onAnimationEnd();
                            }
                        })
                        .start();
                // Recorded before the animation ends, so a second quick click animates this view
                // back even mid-animation.
                mPreviousMenuItem = view;
            } else {
                onAnimationEnd();
            }
        }

        /**
         * The item's action, such as starting an activity; it runs on the UI thread once the
         * animation ends, or at once outside touch mode.
         */
        abstract void onAnimationEnd();
    }
}
