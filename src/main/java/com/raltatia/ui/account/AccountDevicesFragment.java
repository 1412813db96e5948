/*
 * Shows the device list of the hosting AccountActivity and a header line built from its in-use and
 * allowed device counts. It takes all its data from that activity's getters when its view is
 * created, so it must be hosted by AccountActivity. After the first layout, focus goes to the
 * first row.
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
import android.widget.TextView;

import com.raltatia.ui.R;

public class AccountDevicesFragment extends Fragment {
    private AccountActivity mAccountActivity;
    private TextView mCurrentDevicesLinked;
    private RecyclerView mRecyclerView;

    public static AccountDevicesFragment newInstance() {
        AccountDevicesFragment fragment = new AccountDevicesFragment();
        return fragment;
    }

    public AccountDevicesFragment() {
        /* required empty constructor */
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host of any other type fails fast here, because every data read below goes through
        // mAccountActivity.
        try {
            mAccountActivity = (AccountActivity) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(context.toString() + " must be an instance of AccountActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_devices, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The plural form is chosen by the allowed total, and the string is formatted with the
        // in-use count and then the total, for example 2 and 5, before being rendered as HTML.
        String currentDevicesLinked = String.format(
                getResources().getQuantityString(R.plurals.current_devices_in_use, mAccountActivity.getTotalDevices()),
                mAccountActivity.getInUseDevicesCount(),
                mAccountActivity.getTotalDevices()
        );
        mCurrentDevicesLinked = (TextView) view.findViewById(R.id.current_devices_linked);
        mCurrentDevicesLinked.setText(Html.fromHtml(currentDevicesLinked));

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_devices);
        LinearLayoutManager llm = new LinearLayoutManager(mAccountActivity, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setHasFixedSize(true);

        final DeviceAdapter adapter = new DeviceAdapter(mAccountActivity, false);
        adapter.addDevices(mAccountActivity.getDevices());
        // On each adapter change the header is rebuilt with the adapter's item count as its first
        // number and the activity's total as its second.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                String currentDevicesLinked = String.format(
                        getResources().getQuantityString(R.plurals.current_devices_in_use, mAccountActivity.getTotalDevices()),
                        adapter.getItemCount(),
                        mAccountActivity.getTotalDevices()
                );

                mCurrentDevicesLinked.setText(Html.fromHtml(currentDevicesLinked));
            }
        });
        mRecyclerView.setAdapter(adapter);
        // The listener removes itself after the first layout, so focus goes to row 0 only once;
        // with an empty list no holder exists and nothing is focused.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(0);
                if (viewHolder != null) {
                    viewHolder.itemView.requestFocus();
                }

                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The activity reference is dropped on detach, so nothing may use it after this point.
        mAccountActivity = null;
    }
}
