/*
 * Lists the host activity's in-use devices and asks the user to choose one to replace, under a
 * device-limit message and a count line. The fragment takes the devices and the limit from
 * ReplaceDeviceActivity when its view is created, so the activity must fill them before adding it.
 * A DeviceAdapter shows the list. An observer on the adapter rewrites the count line after each
 * full data change, and a one-shot layout listener moves focus to the first row.
 */
package com.raltatia.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltatia.ui.R;

public class ReplaceDeviceFragment extends Fragment {
    private ReplaceDeviceActivity mReplaceDeviceActivity;
    private RecyclerView mRecyclerView;
    private TextView mCurrentDevicesLinked;

    public ReplaceDeviceFragment() {
        // Required empty public constructor
    }

    public static ReplaceDeviceFragment newInstance() {
        ReplaceDeviceFragment fragment = new ReplaceDeviceFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any other host throws at once, because the view setup relies on the
        // activity's getDevices and getTotalDevices.
        if (context instanceof ReplaceDeviceActivity) {
            mReplaceDeviceActivity = (ReplaceDeviceActivity) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must be an instance of ReplaceDeviceActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_devices, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout deviceLimitReachedContainer = (LinearLayout) view
                .findViewById(R.id.device_limit_reached_container);
        deviceLimitReachedContainer.setVisibility(View.VISIBLE);

        TextView deviceLimitReachedMessageTextView = (TextView) view
                .findViewById(R.id.device_limit_reached_message);
        deviceLimitReachedMessageTextView.setText(getString(R.string.device_limit_reached_message,
                mReplaceDeviceActivity.getTotalDevices()));

        // The plural form is chosen by the device limit, not by the device count; the format
        // arguments are the count, then the limit. For example, 3 devices with a limit of 3 give
        // the values 3 and 3. Html.fromHtml renders any markup in the resource string.
        String currentDevicesLinked = String.format(
                getResources().getQuantityString(R.plurals.current_devices_in_use,
                        mReplaceDeviceActivity.getTotalDevices()),
                mReplaceDeviceActivity.getDevices().size(), mReplaceDeviceActivity.getTotalDevices());
        mCurrentDevicesLinked = (TextView) view.findViewById(R.id.current_devices_linked);
        mCurrentDevicesLinked.setText(Html.fromHtml(currentDevicesLinked));

        TextView instruction = (TextView) view.findViewById(R.id.device_linked_label);
        instruction.setText(R.string.select_device_to_replace);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_devices);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mReplaceDeviceActivity,
                LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        final DeviceAdapter adapter = new DeviceAdapter(mReplaceDeviceActivity, true);
        // The adapter receives the activity's current device list once; later changes to that list
        // reach the adapter only if it holds the same list object.
        adapter.addDevices(mReplaceDeviceActivity.getDevices());
        // Only full onChanged notifications update the text; the count comes from
        // adapter.getItemCount, so the line follows the adapter's contents.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                String currentDevicesLinked = String.format(
                        getResources().getQuantityString(R.plurals.current_devices_in_use,
                                mReplaceDeviceActivity.getTotalDevices()),
                        adapter.getItemCount(), mReplaceDeviceActivity.getTotalDevices());
                mCurrentDevicesLinked.setText(Html.fromHtml(currentDevicesLinked));
            }
        });
        mRecyclerView.setAdapter(adapter);

        // The listener removes itself on its first call, so focus is requested at most once; with
        // an empty list there is no holder at position 0 and no row gets focus.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Focus the first item once the list has been laid out
                RecyclerView.ViewHolder viewHolder = mRecyclerView
                        .findViewHolderForAdapterPosition(0);
                if (viewHolder != null) {
                    viewHolder.itemView.requestFocus();
                }
                mRecyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the activity reference on detach keeps the fragment from holding the activity
        // after it has gone.
        mReplaceDeviceActivity = null;
    }
}
