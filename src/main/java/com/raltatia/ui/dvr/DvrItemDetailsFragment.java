/*
 * Shows the details of one DVR item, chosen by the id given to newInstance, and a grid of the
 * other items that share its status. Once the view exists, it asks Api.getDvr for the item, stores
 * the parsed Dvr in the shared DvrProvider, and then fills the details area and the grid. Both of
 * those steps read the item back from that provider by mSelectedItemId. The host must implement
 * OnErrorAwareListener, which receives an error title and message when loading or parsing fails.
 * Deleting or cancelling goes through remove(), which updates the provider and the content
 * provider, then replaces the container with a fresh library fragment.
 */
package com.raltatia.ui.dvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.video.GridLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DvrItemDetailsFragment extends Fragment {
    private final static String TAG = DvrItemDetailsFragment.class.getName();

    /**
     * Bundle key under which newInstance stores the item id and onCreate reads it back.
     */
    private static final String ARG_SELECTED_ITEM_ID = "selected_dvr_item_id";

    private TextView mPageTitle;
    private LinearLayout mDvrItemDetails;
    private ImageView mDvrItemImage;
    private TextView mDvrItemTitle;
    private TextView mDvrItemDescription;
    private TextView mDvrItemChannel;
    private TextView mDvrItemDate;
    private TextView mDvrItemTimeDuration;
    private TextView mDvrItemDelimiter1;
    private TextView mDvrItemDelimiter2;
    private ProgressBar mDvrItemProgress;
    private Button mDvrItemWatchButton;
    private Button mDvrItemDeleteButton;
    private RecyclerView mRecyclerView;
    private LinearLayout mOtherDvrItemsHeader;
    private TextView mOtherDvrItemsTitle;
    private TextView mOtherDvrItemsCounter;

    /**
     * Shared provider: the load callback writes the fetched item into it, and every render and
     * remove step reads the item back from it by id.
     */
    private final DvrProvider mDvrProvider = DvrProvider.getInstance();
    /**
     * Set while attached and cleared on detach, so callbacks that use it first check isAdded.
     */
    private OnErrorAwareListener mErrorAwareListener;
    /**
     * Id of the item shown; it stays 0 when the fragment was created without arguments.
     */
    private int mSelectedItemId;

    /**
     * Only supported way to build this fragment, because onCreate takes the item id from these
     * arguments.
     */
    public static DvrItemDetailsFragment newInstance(int itemId) {
        DvrItemDetailsFragment fragment = new DvrItemDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SELECTED_ITEM_ID, itemId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Both attach overloads cast the host to OnErrorAwareListener, so a host that lacks it fails
     * at attach with a message naming that host, not later inside a network callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mErrorAwareListener = (OnErrorAwareListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnErrorAwareListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mErrorAwareListener = (OnErrorAwareListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnErrorAwareListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a finished request from calling into an activity that is
        // gone.
        mErrorAwareListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the library activity is opened instead, and mSelectedItemId keeps its
        // default of 0.
        if (getArguments() != null) {
            mSelectedItemId = getArguments().getInt(ARG_SELECTED_ITEM_ID);
        } else {
            startActivity(new Intent(getActivity(), DvrLibraryActivity.class));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dvr_details, container, false);

        mPageTitle = (TextView) view.findViewById(R.id.page_title);
        mDvrItemDetails = (LinearLayout) view.findViewById(R.id.selected_dvr_item_details);
        mDvrItemImage = (ImageView) view.findViewById(R.id.selected_dvr_item_image);
        mDvrItemTitle = (TextView) view.findViewById(R.id.selected_dvr_item_title);
        mDvrItemDescription = (TextView) view.findViewById(R.id.selected_dvr_item_description);
        mDvrItemChannel = (TextView) view.findViewById(R.id.selected_dvr_item_channel);
        mDvrItemDate = (TextView) view.findViewById(R.id.selected_dvr_item_date);
        mDvrItemTimeDuration = (TextView) view.findViewById(R.id.selected_dvr_item_time_duration);
        mDvrItemDelimiter1 = (TextView) view.findViewById(R.id.selected_dvr_item_delimiter1);
        mDvrItemDelimiter2 = (TextView) view.findViewById(R.id.selected_dvr_item_delimiter2);
        mDvrItemProgress = (ProgressBar) view.findViewById(R.id.selected_dvr_item_progress);
        mDvrItemWatchButton = (Button) view.findViewById(R.id.selected_dvr_item_watch_button);
        mDvrItemDeleteButton = (Button) view.findViewById(R.id.selected_dvr_item_delete_button);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_dvr_items_library);
        mOtherDvrItemsHeader = (LinearLayout) view.findViewById(R.id.other_dvr_items_header);
        mOtherDvrItemsTitle = (TextView) view.findViewById(R.id.other_dvr_items_title);
        mOtherDvrItemsCounter = (TextView) view.findViewById(R.id.other_dvr_items_counter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The load starts only after every view reference is bound in onCreateView, because a
        // successful reply goes straight to the render methods that write into those views.
        Api api = Api.getInstance(getActivity());
        api.getDvr(
                mSelectedItemId,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply that arrives after the user left this screen is dropped.
                        if (!isAdded())
                            return;

                        // A reply whose status field is not 200 carries status, title and reason
                        // fields, which are shown through the listener instead of any item data.
                        try {
                            // we received an error from the API, we have to let the OnErrorAwareActivity
                            // know, so that the user can be notified
                            if (response.getInt("status") != 200) {
                                // get error details and pass them to mErrorAwareListener
                                String errorTitle = response.getString("status") + ". " + response.getString("title");
                                // The title joins status and title, so a reply with status 404 and
                                // title Not Found yields the heading "404. Not Found".
                                String errorMessage = response.getString("reason");
                                // Control returns after this call, so nothing is cached or
                                // rendered for a failed reply.
                                mErrorAwareListener.showErrorFragment(errorTitle, errorMessage);

                                return;
                            }

                            // create a Dvr model object
                            Dvr dvrItem = ApiHelper.getDvrFromJson(response.getJSONObject("dvr"), true);

                            // add dvr item to the DvrProvider object
                            mDvrProvider.setRequest(dvrItem);

                        } catch (JSONException exception) {
                            // Falls back to toString when the exception message is null or empty,
                            // so the log line is never blank.
                            Log.e(TAG, !TextUtils.isEmpty(exception.getMessage()) ? exception.getMessage() : exception.toString());

                            // extract Strings from the resources
                            String errorTitle = getResources().getString(R.string.json_error_title);
                            String errorMessage = getResources().getString(R.string.json_error_message);

                            // pass error details to mErrorAwareListener
                            mErrorAwareListener.showErrorFragment(errorTitle, errorMessage);

                            // Parsing errors also stop here, before rendering, because the
                            // provider may not hold a usable item for this id.
                            return;
                        }

                        // Details come first and the other items second; both look the item up
                        // again by mSelectedItemId rather than using the local dvrItem.
                        renderDvrItemDetails();
                        renderOtherDvrItems();
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError exception) {
                        // Logging happens before the isAdded check, so transport failures are
                        // recorded even when no error can be shown.
                        Log.e(TAG, !TextUtils.isEmpty(exception.getMessage()) ? exception.getMessage() : exception.toString());
                        if (!isAdded())
                            return;

                        // extract Strings from the resources
                        String errorTitle = getResources().getString(R.string.communication_error_title);
                        String errorMessage = getResources().getString(R.string.communication_error_details);

                        // pass error details to mErrorAwareListener
                        mErrorAwareListener.showErrorFragment(errorTitle, errorMessage);
                    }
                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from playback, so the history always points
        // at the item currently shown.
        History history = History.getInstance(getActivity());
        history.setHistoryDvrLibraryItemDetails(mSelectedItemId);
    }

    /**
     * Fills the details area from the cached item: the page title and the button set depend on its
     * status, and the watch and delete handlers keep the same dvrItem the view was drawn from.
     */
    private void renderDvrItemDetails() {
        final Dvr dvrItem = mDvrProvider.getRequestById(mSelectedItemId);

        // render page title
        if (dvrItem.getStatus() == DvrStatus.READY)
            mPageTitle.setText(R.string.dvr_library_title_recorded);
        else if (dvrItem.getStatus() == DvrStatus.RECORDING)
            mPageTitle.setText(R.string.dvr_library_title_recording);
        else if (dvrItem.getStatus() == DvrStatus.PENDING)
            mPageTitle.setText(R.string.dvr_library_title_scheduled);
        else if (dvrItem.getStatus() == DvrStatus.FAILED)
            mPageTitle.setText(R.string.dvr_library_title_failed);

        // render dvr item details
        Glide.with(getActivity()).load(dvrItem.getImageUrl()).centerCrop().into(mDvrItemImage);

        // Name, description, channel and time all come from the item's event and channel objects.
        mDvrItemTitle.setText(dvrItem.getEvent().getName());

        String description = dvrItem.getEvent().getDescription();
        // An empty description is replaced by a placeholder string, so the text view never appears
        // blank.
        if (description.isEmpty())
            description = getString(R.string.no_dvr_item_description);
        mDvrItemDescription.setText(description);

        mDvrItemChannel.setText(dvrItem.getChannel().getName());

        // Event start and duration are in seconds, and the long literal 1000L turns them into
        // milliseconds in long arithmetic; a start of 1,000,000 s becomes 1,000,000,000 ms.
        final Date start = new Date(dvrItem.getEvent().getStart() * 1000L);
        // The end is start plus duration, so a 1,000,000 s start with 3,600 s duration ends at
        // 1,003,600 s, scaled the same way.
        final Date end = new Date((dvrItem.getEvent().getStart() + dvrItem.getEvent().getDuration()) * 1000L);

        // "E L/d" renders the short weekday and numeric month/day, e.g. a start on 5 March
        // gives something like "Thu 3/5" depending on locale.
        String date = new SimpleDateFormat("E L/d").format(start);
        mDvrItemDate.setText(date);
        // Date and its delimiter are shown by default; only the RECORDING branch below hides them
        // again.
        mDvrItemDate.setVisibility(View.VISIBLE);
        mDvrItemDelimiter1.setVisibility(View.VISIBLE);

        // Each status sets its own view set: READY shows the video duration with watch and delete,
        // RECORDING shows the time range and a progress bar with no buttons, and PENDING and
        // FAILED show the time range with delete only.
        switch (dvrItem.getStatus()) {
            case READY:
                mDvrItemTimeDuration.setText(dvrItem.getVideo().getDurationFormatted());
                mDvrItemDelimiter2.setVisibility(View.GONE);
                mDvrItemProgress.setVisibility(View.GONE);
                mDvrItemWatchButton.setVisibility(View.VISIBLE);
                mDvrItemDeleteButton.setVisibility(View.VISIBLE);
                mDvrItemDeleteButton.setText(R.string.dvr_library_delete_recorded_button);
                // Focus goes to the watch button so a D-pad user can start playback at once; the
                // PENDING and FAILED branches focus delete instead.
                mDvrItemWatchButton.requestFocus();
                break;
            case RECORDING:
                mDvrItemDelimiter1.setVisibility(View.GONE);
                mDvrItemDate.setVisibility(View.GONE);

                // While recording, the time range takes the place of the date, for example "08:00
                // PM - 09:00 PM" in a 12-hour locale.
                date = new SimpleDateFormat("hh:mm a").format(start) +
                        " - " +
                        new SimpleDateFormat("hh:mm a").format(end);
                mDvrItemTimeDuration.setText(date);
                mDvrItemDelimiter2.setVisibility(View.VISIBLE);

                Date currentDateTime = new Date();
                final Date recordingStart = new Date(dvrItem.getEvent().getStart() * 1000L);
                final Date recordingEnd = new Date((dvrItem.getEvent().getStart() + dvrItem.getEvent().getDuration()) * 1000L);

                // Percentage of the event already elapsed, worked out in long milliseconds: 900 s
                // into a 3,600 s event gives 900000*100/3600000 = 25.
                int progress = (int) Math.floor(((currentDateTime.getTime() - recordingStart.getTime()) * 100L / (recordingEnd.getTime() - recordingStart.getTime())));
                mDvrItemProgress.setProgress(progress);
                mDvrItemProgress.setVisibility(View.VISIBLE);

                mDvrItemWatchButton.setVisibility(View.GONE);
                mDvrItemDeleteButton.setVisibility(View.GONE);
                break;
            case PENDING:
                date = new SimpleDateFormat("hh:mm a").format(start) +
                        " - " +
                        new SimpleDateFormat("hh:mm a").format(end);
                mDvrItemTimeDuration.setText(date);
                mDvrItemDelimiter2.setVisibility(View.GONE);
                mDvrItemProgress.setVisibility(View.GONE);
                mDvrItemWatchButton.setVisibility(View.GONE);
                mDvrItemDeleteButton.setVisibility(View.VISIBLE);
                mDvrItemDeleteButton.setText(R.string.dvr_library_delete_pending_button);
                mDvrItemDeleteButton.requestFocus();
                break;
            case FAILED:
                date = new SimpleDateFormat("hh:mm a").format(start) +
                        " - " +
                        new SimpleDateFormat("hh:mm a").format(end);
                mDvrItemTimeDuration.setText(date);
                mDvrItemDelimiter2.setVisibility(View.GONE);
                mDvrItemProgress.setVisibility(View.GONE);
                mDvrItemWatchButton.setVisibility(View.GONE);
                mDvrItemDeleteButton.setVisibility(View.VISIBLE);
                mDvrItemDeleteButton.setText(R.string.dvr_library_delete_failed_button);
                mDvrItemDeleteButton.requestFocus();
                break;
        }

        // The details container is made visible only after every field and visibility is set, so a
        // half-filled card is never shown.
        mDvrItemDetails.setVisibility(View.VISIBLE);

        mDvrItemWatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DvrPlaybackActivity.class);
                // Playback receives the whole Dvr object as an extra rather than its id.
                intent.putExtra(DvrPlaybackActivity.EXTRA_DVR_ITEM, dvrItem);
                startActivity(intent);
            }
        });

        // PENDING and READY items ask for confirmation first, while FAILED items are removed at
        // once; RECORDING hides this button and has no branch here.
        mDvrItemDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dvrItem.getStatus() == DvrStatus.PENDING) {
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dvr_cancel_title)
                            .setMessage(R.string.dvr_cancel_message)
                            .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    remove();
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, null)
                            .show();
                } else if (dvrItem.getStatus() == DvrStatus.READY) {
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dvr_delete_title)
                            .setMessage(R.string.dvr_delete_message)
                            .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    remove();
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, null)
                            .show();
                } else if (dvrItem.getStatus() == DvrStatus.FAILED) {
                    remove();
                }
            }
        });
    }

    /**
     * Deletes the shown item through Api.deleteDvr, keyed by its event id; on success it removes
     * the item from the provider and the local database, shows a toast and then returns the user
     * to the library.
     */
    private void remove() {
        // The item is fetched again from the provider, so the event id and status used below match
        // what is cached now.
        final Dvr dvrItem = mDvrProvider.getRequestById(mSelectedItemId);

        Api api = Api.getInstance(getActivity());
        // The reply may come after the user left this screen, so the cache and the toasts use the
        // application.
        final Context context = getActivity().getApplicationContext();

        api.deleteDvr(dvrItem.getEvent().getId(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("status") == 200) {
                                // remove dvr item from the DvrProvider object
                                DvrProvider.getInstance().removeRequestById(dvrItem.getEvent().getId());

                                // delete From Database
                                context.getContentResolver().delete(
                                        ChannelGuideContentProvider.CONTENT_URI_DVRS.buildUpon().appendEncodedPath(String.valueOf(dvrItem.getEvent().getId())).build(),
                                        null,
                                        null
                                );

                                // show a toast
                                int toastMassage = R.string.guide_recording_deleted;

                                // The same call serves both actions, so the toast says cancelled
                                // for a scheduled item and deleted for every other status.
                                if (dvrItem.getStatus() == DvrStatus.PENDING)
                                    toastMassage = R.string.guide_recording_cancelled;

                                Toast toast = Toast.makeText(context, toastMassage, Toast.LENGTH_LONG);
                                toast.show();

                                // remove dvr item from the DvrProvider object
                                DvrProvider.getInstance().removeRequestById(dvrItem.getEvent().getId());

                                // The cache and database updates and the toast happen before this
                                // check, so they complete even if the user has already left; only
                                // navigation needs the fragment to be attached.
                                if (!isAdded())
                                    return;

                                // open the main fragment
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                // The host is cast to DvrLibraryActivity here, and its
                                // failed-request flag is passed on to the new library fragment
                                // together with the deleted item's status.
                                boolean hasFailedRequest = ((DvrLibraryActivity) getActivity()).hasFailedRequests();
                                // Clears the whole back stack, including any detail fragments
                                // pushed by clicks on other items, so the fresh library fragment
                                // below becomes the only screen in the container. Once the state
                                // is saved (the app in the background) no pop is allowed, and the
                                // stack is left as it is.
                                if (!fragmentManager.isStateSaved())
                                    fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                // The library fragment is built with the deleted item's status and
                                // the failed-request flag.
                                DvrLibraryActivityFragment dvrLibraryActivityFragment = DvrLibraryActivityFragment
                                        .newInstance(hasFailedRequest, dvrItem.getStatus());

                                // The replacement is not added to the back stack, and
                                // commitAllowingStateLoss lets it go through even after the state
                                // has been saved.
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.replace(R.id.container, dvrLibraryActivityFragment);
                                transaction.commitAllowingStateLoss();
                            } else { // we received an error from the API, we have to notify the user
                                // The error toast repeats the heading before the reason, for
                                // example "500. Error: " followed by the reason text.
                                String errorTitle = response.getString("status") + ". " + response.getString("title");
                                String errorMessage = errorTitle + ": " + response.getString("reason");
                                Toast toast = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (JSONException exception) {
                            // The throwable is passed as well, so the stack trace of the parse
                            // failure is logged along with the message.
                            Log.e(TAG, !TextUtils.isEmpty(exception.getMessage()) ? exception.getMessage() : exception.toString(), exception);

                            Toast toast = Toast.makeText(context, R.string.json_error_message, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError exception) {
                        // No isAdded check is needed here because the toast uses the application
                        // context captured earlier.
                        Log.e(TAG, exception.getMessage(), exception);

                        Toast toast = Toast.makeText(context, R.string.communication_error_details, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
        );
    }

    /**
     * Builds a four-column grid of the other items whose status matches the shown item, and sets a
     * header with a counter that changes to a position-within-total while a tile has focus.
     */
    private void renderOtherDvrItems() {
        final Dvr dvrItem = mDvrProvider.getRequestById(mSelectedItemId);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        mRecyclerView.setLayoutManager(layoutManager);
        // Spacing comes from the grid spacing dimension resource, converted to whole pixels by the
        // int cast.
        mRecyclerView.addItemDecoration(new DvrLibrarySpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
        mRecyclerView.setHasFixedSize(true);

        DvrLibraryAdapter adapter = new DvrLibraryAdapter(getActivity());

        List<Dvr> dvrItemsList = new ArrayList<>();
        // The list keeps only items whose status equals the shown item's status, and the shown
        // item itself can appear in it.
        for (Map.Entry<Integer, Dvr> dvrItemEntry : mDvrProvider.getRequests().entrySet()) {
            if (dvrItemEntry.getValue().getStatus().equals(dvrItem.getStatus()))
                dvrItemsList.add(dvrItemEntry.getValue());
        }

        // One entry is taken to be the shown item, so the header appears only when at least one
        // other item shares the status; otherwise the adapter stays empty.
        if (dvrItemsList.size() > 1) {
            // Five matching items, including the shown one, give a total of 4.
            final int totalDvrItems = dvrItemsList.size() - 1;
            // The plural form is picked by the total and the total is also formatted into it;
            // fromHtml later allows markup in the resource.
            final String totalText = String.format(getResources().getQuantityString(R.plurals.grid_items_count, totalDvrItems), totalDvrItems);

            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // When a tile loses focus the counter returns to the plain total.
                    if (!hasFocus) {
                        mOtherDvrItemsCounter.setText(Html.fromHtml(totalText));
                    } else {
                        // The adapter position starts at zero, so adding one gives a 1-based
                        // number: the third tile shows as 3 of 4.
                        int currentDvrItemNumber = mRecyclerView.getChildAdapterPosition(v) + 1;
                        String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_items_count, totalDvrItems), currentDvrItemNumber, totalDvrItems);
                        mOtherDvrItemsCounter.setText(Html.fromHtml(currentText));
                    }
                }
            };

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id the adapter reports for the clicked tile is used as the item id for
                    // the new details fragment.
                    int selectedId = (int) mRecyclerView.getChildItemId(v);
                    DvrItemDetailsFragment otherDvrItemDetailsFragment = DvrItemDetailsFragment.newInstance(selectedId);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, otherDvrItemDetailsFragment);
                    // Added to the back stack so Back returns to this item; a later successful
                    // remove clears these entries.
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
            };

            for (Dvr otherDvrItem : dvrItemsList) {
                // The shown item is skipped by event id, which matches the one entry subtracted
                // from the total above.
                if (otherDvrItem.getEvent().getId() != dvrItem.getEvent().getId()) {
                    adapter.addItem(otherDvrItem, focusChangeListener, clickListener);
                }
            }

            mOtherDvrItemsCounter.setText(Html.fromHtml(totalText));

            // The section title follows the same four statuses as the page title.
            if (dvrItem.getStatus() == DvrStatus.READY)
                mOtherDvrItemsTitle.setText(R.string.dvr_library_other_title_recorded);
            else if (dvrItem.getStatus() == DvrStatus.RECORDING)
                mOtherDvrItemsTitle.setText(R.string.dvr_library_other_title_recording);
            else if (dvrItem.getStatus() == DvrStatus.PENDING)
                mOtherDvrItemsTitle.setText(R.string.dvr_library_other_title_scheduled);
            else if (dvrItem.getStatus() == DvrStatus.FAILED)
                mOtherDvrItemsTitle.setText(R.string.dvr_library_other_title_failed);

            mOtherDvrItemsHeader.setVisibility(View.VISIBLE);
        }

        // The adapter is set even when it is empty, so the grid always has an adapter after this
        // method runs.
        mRecyclerView.setAdapter(adapter);
    }
}
