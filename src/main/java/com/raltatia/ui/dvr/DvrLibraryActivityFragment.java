/*
 * Shows the DVR recordings held in DvrProvider as a three-column grid, split into tabs by status:
 * READY, RECORDING, PENDING, and FAILED only when the caller reports failed requests. A spinner
 * orders each tab by start time or by title. newInstance packs the failed flag and the starting
 * tab into arguments that onCreate reads back. onCreateView builds the views, wires the tab and
 * spinner listeners and fills the usage bar. Every tab or sort change goes through
 * reloadCurrentTab, which rebuilds the adapter contents, updates the counter or empty text and
 * moves focus to the first grid item.
 */
package com.raltatia.ui.dvr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.video.GridLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DvrLibraryActivityFragment extends Fragment {
    private final DvrProvider mDvrProvider = DvrProvider.getInstance();

    private static final String ARG_HAS_FAILED_REQUESTS = "has_failed_requests";
    private static final String ARG_INITIAL_TAB = "initial_tab";

    /**
     * Spinner position 0 maps to date order and position 1 to title order; any other position is
     * ignored.
     */
    private static final int SORTING_ORDER_DATE  = 0;
    private static final int SORTING_ORDER_TITLE = 1;

    private RecyclerView mRecyclerView;
    private DvrLibraryAdapter   mAdapter;

    private LinearLayout mOptions;
    private TextView mEmptyView;
    private TextView mItemsCounter;

    private LinearLayout mTabRecorded;
    private ImageView    mTabRecordedImage;
    private LinearLayout mTabRecording;
    private ImageView    mTabRecordingImage;
    private LinearLayout mTabScheduled;
    private ImageView    mTabScheduledImage;
    private LinearLayout mTabFailed;
    private ImageView    mTabFailedImage;

    private boolean    mHasFailedRequests = false;
    private DvrStatus  mSelectedTab       = DvrStatus.READY;
    /**
     * Starts as date order, matching the spinner's first entry.
     */
    private int        mSortingOrder      = SORTING_ORDER_DATE;

    public static DvrLibraryActivityFragment newInstance(boolean hasFailedRequests, DvrStatus dvrStatus) {
        DvrLibraryActivityFragment fragment = new DvrLibraryActivityFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_HAS_FAILED_REQUESTS, hasFailedRequests);
        args.putSerializable(ARG_INITIAL_TAB, dvrStatus);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mHasFailedRequests = getArguments().getBoolean(ARG_HAS_FAILED_REQUESTS);
            // A missing starting tab falls back to READY, so later toString and equals calls on
            // mSelectedTab have a value. Without arguments at all, the field keeps its READY
            // initializer.
            mSelectedTab = (DvrStatus) getArguments().getSerializable(ARG_INITIAL_TAB);

            if(mSelectedTab == null)
                mSelectedTab = DvrStatus.READY;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dvr_library, container, false);

        mRecyclerView = rootView.findViewById(R.id.recyclerview_dvr_library);
        mAdapter = new DvrLibraryAdapter(getActivity());
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new DvrLibrarySpaceItemDecoration(
                (int) getResources().getDimension(R.dimen.video_library_grid_spacing)
        ));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);

        mOptions       = rootView.findViewById(R.id.options);
        mEmptyView     = rootView.findViewById(R.id.empty_view);
        mItemsCounter  = rootView.findViewById(R.id.items_counter);

        mTabRecorded       = rootView.findViewById(R.id.tab_recorded);
        mTabRecordedImage  = rootView.findViewById(R.id.tab_recorded_image);
        mTabRecording      = rootView.findViewById(R.id.tab_recording);
        mTabRecordingImage = rootView.findViewById(R.id.tab_recording_image);
        mTabScheduled      = rootView.findViewById(R.id.tab_scheduled);
        mTabScheduledImage = rootView.findViewById(R.id.tab_scheduled_image);
        mTabFailed         = rootView.findViewById(R.id.tab_failed);
        mTabFailedImage    = rootView.findViewById(R.id.tab_failed_image);

        mTabRecorded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedTab = DvrStatus.READY;
                reloadCurrentTab();
            }
        });
        mTabRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedTab = DvrStatus.RECORDING;
                reloadCurrentTab();
            }
        });
        mTabScheduled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedTab = DvrStatus.PENDING;
                reloadCurrentTab();
            }
        });
        // The failed tab gets a click listener only when the flag is set; otherwise it is removed
        // from the layout and can't be chosen by click.
        if(mHasFailedRequests) {
            mTabFailed.setVisibility(View.VISIBLE);
            mTabFailed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedTab = DvrStatus.FAILED;
                    reloadCurrentTab();
                }
            });
        } else {
            mTabFailed.setVisibility(View.GONE);
        }

        Spinner spinner = rootView.findViewById(R.id.sorting);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.dvr_sort_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // Reloads only when the order actually changes. Because the field starts as date
                // order, a position 0 selection reported when the spinner first appears doesn't
                // rebuild the grid a second time.
                if(position == 0) {
                    if(mSortingOrder != SORTING_ORDER_DATE) {
                        mSortingOrder = SORTING_ORDER_DATE;
                        reloadCurrentTab();
                    }
                } else if(position == 1) {
                    if(mSortingOrder != SORTING_ORDER_TITLE) {
                        mSortingOrder = SORTING_ORDER_TITLE;
                        reloadCurrentTab();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //load library
        reloadCurrentTab();

        //
        // USAGE BAR
        //
        final TextView usageTitle = rootView.findViewById(R.id.dvr_library_usage_title);
        final ProgressBar usageProgress = rootView.findViewById(R.id.dvr_library_usage_progress);
        DvrUsage dvrUsage = DvrUsage.getInstance(getActivity());
        // Used is the count of every recording in the provider, whatever its status, while the
        // total was set by the activity from its last response.
        dvrUsage.setUsed(mDvrProvider.getRequestsCount());
        if(dvrUsage.getTotal() == DvrUsage.UNLIMITED) {
            usageTitle.setVisibility(View.GONE);
            usageProgress.setVisibility(View.GONE);
        } else {
            usageTitle.setText(Html.fromHtml(String.format(
                    getString(R.string.dvr_library_usage),
                    dvrUsage.getAvailable(),
                    dvrUsage.getTotal()
            )));
            usageTitle.setVisibility(View.VISIBLE);

            // Integer math truncates: 3 used of 8 gives 300 / 8 = 37.
            usageProgress.setProgress((dvrUsage.getUsed() * 100) / dvrUsage.getTotal());
            usageProgress.setVisibility(View.VISIBLE);
        }

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Records the current tab again each time the fragment returns to the front, for example
        // after coming back from a details screen.
        History.getInstance(getActivity()).setHistoryDvrLibrary(mSelectedTab.toString());
    }

    /**
     * Rebuilds the grid for mSelectedTab under mSortingOrder. It highlights the matching tab,
     * refills the adapter from the provider and sets the counter text or the empty message. It
     * then focuses the first item once layout finishes. Called at creation and after every tab or
     * sort change.
     */
    private void reloadCurrentTab() {
        History.getInstance(getActivity()).setHistoryDvrLibrary(mSelectedTab.toString());
        // Each branch activates its own tab, gives it focus and shows only its indicator image. A
        // status outside these four leaves the tab views as they were.
        if(mSelectedTab == DvrStatus.READY) {
            mTabRecorded.setActivated(true);
            mTabRecording.setActivated(false);
            mTabScheduled.setActivated(false);
            mTabFailed.setActivated(false);

            mTabRecorded.requestFocus();

            mTabRecordedImage.setVisibility(View.VISIBLE);
            mTabRecordingImage.setVisibility(View.GONE);
            mTabScheduledImage.setVisibility(View.GONE);
            mTabFailedImage.setVisibility(View.GONE);
        } else if(mSelectedTab == DvrStatus.RECORDING) {
            mTabRecorded.setActivated(false);
            mTabRecording.setActivated(true);
            mTabScheduled.setActivated(false);
            mTabFailed.setActivated(false);

            mTabRecording.requestFocus();

            mTabRecordedImage.setVisibility(View.GONE);
            mTabRecordingImage.setVisibility(View.VISIBLE);
            mTabScheduledImage.setVisibility(View.GONE);
            mTabFailedImage.setVisibility(View.GONE);
        } else if(mSelectedTab == DvrStatus.PENDING) {
            mTabRecorded.setActivated(false);
            mTabRecording.setActivated(false);
            mTabScheduled.setActivated(true);
            mTabFailed.setActivated(false);

            mTabScheduled.requestFocus();

            mTabRecordedImage.setVisibility(View.GONE);
            mTabRecordingImage.setVisibility(View.GONE);
            mTabScheduledImage.setVisibility(View.VISIBLE);
            mTabFailedImage.setVisibility(View.GONE);
        } else if(mSelectedTab == DvrStatus.FAILED) {
            mTabRecorded.setActivated(false);
            mTabRecording.setActivated(false);
            mTabScheduled.setActivated(false);
            mTabFailed.setActivated(true);

            mTabFailed.requestFocus();

            mTabRecordedImage.setVisibility(View.GONE);
            mTabRecordingImage.setVisibility(View.GONE);
            mTabScheduledImage.setVisibility(View.GONE);
            mTabFailedImage.setVisibility(View.VISIBLE);
        }

        // Cleared before every fill; without this, the new tab's items would be appended to the
        // previous tab's.
        mAdapter.clear();

        final List<Dvr> requests = new ArrayList<>();
        // Filters the whole provider map by status on every call, so the grid reflects the map's
        // current contents rather than a cached list.
        for(Map.Entry<Integer, Dvr> item : mDvrProvider.getRequests().entrySet()) {
            if(item.getValue().getStatus().equals(mSelectedTab)) {
                requests.add(item.getValue());
            }
        }

        if(requests.size() > 0) {
            if(mSortingOrder == SORTING_ORDER_TITLE) {
                Collections.sort(requests, new Comparator<Dvr>() {
                    @Override
                    public int compare(Dvr item1, Dvr item2) {
                        // String.compareTo orders by UTF-16 code units, so uppercase names sort
                        // before lowercase ones: "Zoo" comes before "apple".
                        return item1.getEvent().getName().compareTo(item2.getEvent().getName());
                    }
                });
            } else if(mSortingOrder == SORTING_ORDER_DATE) {
                Collections.sort(requests, new Comparator<Dvr>() {
                    @Override
                    public int compare(Dvr item1, Dvr item2) {
                        int d1 = item1.getEvent().getStart();
                        int d2 = item2.getEvent().getStart();
                        // An explicit comparison instead of d1 - d2 avoids int overflow when start
                        // values lie far apart; the earliest start comes first.
                        return d1 == d2 ? 0 : (d1 < d2 ? -1 : 1);
                    }
                });
            }

            // Default counter text. For 12 items, the quantity string is chosen for 12 and
            // formatted with 12. It is restored whenever a grid item loses focus.
            final int grid_items_count = requests.size();
            final String grid_items_count_default_text = String.format(
                    getResources().getQuantityString(R.plurals.grid_items_count, grid_items_count),
                    grid_items_count
            );

            final View.OnFocusChangeListener onGridItemFocusChange = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus) {
                        mItemsCounter.setText(Html.fromHtml(grid_items_count_default_text));
                    } else {
                        // Adapter positions are zero-based, so focusing the third item formats the
                        // string with 3 and the total, giving for example 3 of 12.
                        int childAdapterPosition = mRecyclerView.getChildAdapterPosition(v);
                        int currentGridItemsCount = childAdapterPosition + 1;

                        String text = String.format(
                                getResources().getQuantityString(R.plurals.current_grid_items_count, grid_items_count),
                                currentGridItemsCount,
                                grid_items_count
                        );
                        mItemsCounter.setText(Html.fromHtml(text));
                    }
                }
            };

            View.OnClickListener onItemClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes the RecyclerView's item id for the clicked view, which the adapter
                    // supplies, and uses it directly as the recording id for the details screen.
                    int dvrId = (int)mRecyclerView.getChildItemId(v);
                    DvrItemDetailsFragment fragment = DvrItemDetailsFragment.newInstance(dvrId);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.container, fragment);
                    // Adding to the back stack lets back return to this grid after the details
                    // view replaces it in the activity's container.
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                }
            };

            for(Dvr dvr : requests) {
                mAdapter.addItem(dvr, onGridItemFocusChange, onItemClick);
            }

            mItemsCounter.setText(Html.fromHtml(grid_items_count_default_text));
        }

        // Checked after the fill. With no matching recordings, the options row is made INVISIBLE,
        // which keeps its space, and the tab-specific empty message is shown instead.
        if(mAdapter.getItemCount() > 0) {
            mOptions.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mOptions.setVisibility(View.INVISIBLE);
            if(mSelectedTab.equals(DvrStatus.READY))
                mEmptyView.setText(R.string.dvr_empty_view_recorded);
            else if(mSelectedTab.equals(DvrStatus.RECORDING))
                mEmptyView.setText(R.string.dvr_empty_view_recording);
            else if(mSelectedTab.equals(DvrStatus.PENDING))
                mEmptyView.setText(R.string.dvr_empty_view_pending);
            else if(mSelectedTab.equals(DvrStatus.FAILED))
                mEmptyView.setText(R.string.dvr_empty_view_failed);

            mEmptyView.setVisibility(View.VISIBLE);
        }

        // Focus waits for layout because view holders don't exist before it. Position 0 has no
        // holder when the tab is empty, so nothing gets focus then.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(0);
                if(holder != null)
                    holder.itemView.requestFocus();

                // Removing itself makes the listener fire once per reload; otherwise every later
                // layout pass would pull focus back to the first item.
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
}
