/*
 * Base for the video library screens: it lays out a shared tab bar whose tabs each set the
 * breadcrumb text and open their own activity with no transition animation. The networks tab is
 * shown only when a stored flag says so, and the search tab follows a permission read from the
 * application settings. Subclasses call the loading and error helpers, which swap a fragment into
 * the container view and run the transaction at once.
 */
package com.raltatia.ui.video;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.listener.OnApplicationSettingsRetrieved;

/**
 * Parent Activity for the Video Library activities implementing tabs.
 */
public abstract class VideoLibraryTabsActivity extends BaseActivity {

    protected TextView mTabCategories;
    protected TextView mTabNetworks;
    protected TextView mTabPopular;
    protected TextView mTabLatestEpisodes;
    protected FrameLayout mTabSearch;

    private TextView mBreadcrumbsTitle;
    private LoadingFragment mLoadingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_library_tabs);

        mBreadcrumbsTitle = (TextView) findViewById(R.id.breadcrumbs);

        mTabCategories = (TextView) findViewById(R.id.tab_categories);
        mTabCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The breadcrumb is updated on this activity before the new one starts; passing 0,
                // 0 to overridePendingTransition right after startActivity removes the enter and
                // exit animations.
                setBreadcrumbsTitle(getString(R.string.tab_categories));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, TopLevelCategoriesActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        mTabNetworks = (TextView) findViewById(R.id.tab_networks);
        mTabNetworks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBreadcrumbsTitle(getString(R.string.tab_networks));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, NetworksActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        // A missing key reads as false, so the networks tab is only made visible here and
        // otherwise keeps the visibility the layout gives it.
        SharedPreferences networkPreferences = getSharedPreferences("VideoLibraryNetworksPreferences", Context.MODE_PRIVATE);
        if (networkPreferences.getBoolean("networks_previous_status", false)) {
            mTabNetworks.setVisibility(View.VISIBLE);
        }

        mTabPopular = (TextView) findViewById(R.id.tab_popular);
        mTabPopular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBreadcrumbsTitle(getString(R.string.tab_popular));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, PopularContentActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        mTabLatestEpisodes = (TextView) findViewById(R.id.tab_latest_episodes);
        mTabLatestEpisodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBreadcrumbsTitle(getString(R.string.tab_latest_episodes));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, LatestEpisodesActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        mTabSearch = (FrameLayout) findViewById(R.id.tab_search);
        mTabSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBreadcrumbsTitle(getString(R.string.tab_search));
                Intent intent = new Intent(VideoLibraryTabsActivity.this, SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        // If the application object is not a MyApplication, the cast throws ClassCastException and
        // the search tab is hidden; otherwise the settings callback sets its visibility, visible
        // only with search permission.
        try {
            ((MyApplication) getApplication()).processSettings(
                    new OnApplicationSettingsRetrieved() {
                        @Override
                        public void onApplicationSettingsRetrieved(MyApplication app) {
                            if (app.hasPermissionUseSearch()) {
                                mTabSearch.setVisibility(View.VISIBLE);
                            } else {
                                mTabSearch.setVisibility(View.GONE);
                            }
                        }
                    });
        } catch (ClassCastException e) {
            // The application is not a MyApplication: hide the search tab.
            mTabSearch.setVisibility(View.GONE);
        }

    }

    protected void setBreadcrumbsTitle(String breadcrumbsTitle) {
        // Prefixes a slash separator, so a title T is shown as " / T".
        mBreadcrumbsTitle.setText(" / " + breadcrumbsTitle);
    }

    protected void showLoadingFragment(String message) {
        // One loading fragment is created lazily and kept; later calls reuse it and only update
        // its message and display flags, so the message passed to newInstance is overwritten by
        // setMessage anyway.
        if (mLoadingFragment == null) {
            mLoadingFragment = LoadingFragment.newInstance(message);
        }

        mLoadingFragment.setMessage(message);
        mLoadingFragment.setLogoHidden(true);
        mLoadingFragment.setTaglineHidden(true);
        mLoadingFragment.setAlternateMessage(true);

        // The replace runs only when the fragment is not yet added, so a second call while it is
        // showing just updates its text; commitAllowingStateLoss lets the commit proceed after
        // state is saved, and executePendingTransactions applies it before returning.
        if (!mLoadingFragment.isAdded()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, mLoadingFragment).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Resolves a string resource id and delegates to the String version.
     */
    protected void showLoadingFragment(int message) {
        showLoadingFragment(getString(message));
    }

    protected void showErrorFragment(String button, CharSequence errorMessage) {

        // A fresh error fragment is built on each call and replaces whatever occupies the
        // container, including the loading fragment, which then counts as not added for the next
        // showLoadingFragment call.
        ErrorFragment errorFragment = ErrorFragment.newInstance(button, errorMessage);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, errorFragment).commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        // The default button action is set only after the transaction has executed, so the
        // fragment is already added when it is called.
        errorFragment.setButtonDefaultAction();
    }
}
