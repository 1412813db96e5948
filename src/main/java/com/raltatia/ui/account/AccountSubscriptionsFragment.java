/*
 * Lists the hosting AccountActivity's subscription packages in a vertical RecyclerView, copying
 * them into a PackageAdapter when the view is created. The host must be an AccountActivity, and
 * its list must already be filled before this fragment is swapped in.
 */
package com.raltatia.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatia.ui.R;

public class AccountSubscriptionsFragment extends Fragment {
    private AccountActivity mAccountActivity;
    private RecyclerView mRecyclerView;

    public static AccountSubscriptionsFragment newInstance() {
        AccountSubscriptionsFragment fragment = new AccountSubscriptionsFragment();
        return fragment;
    }

    public AccountSubscriptionsFragment() {
        /* required empty constructor */
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast makes the host type a precondition; any other host throws a RuntimeException at
        // attach time.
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
        View view = inflater.inflate(R.layout.fragment_account_subscriptions, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_subscriptions);
        LinearLayoutManager llm = new LinearLayoutManager(mAccountActivity, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setHasFixedSize(true);

        PackageAdapter adapter = new PackageAdapter(mAccountActivity);
        // Items are read once at view creation, so later changes to the activity's list appear
        // only when the fragment is recreated.
        adapter.addItems(mAccountActivity.getSubscriptionItems());
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host reference is cleared on detach, which leaves it null from this point on.
        mAccountActivity = null;
    }
}
