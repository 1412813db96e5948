package com.raltatia.ui.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatia.ui.R;

/**
 * Shown by WelcomeActivity when the network has not come back within 30 seconds of being lost;
 * WelcomeActivity replaces it with the welcome screen once the connection returns.
 */
public class NoNetworkFragment extends Fragment {

    /**
     * Public and empty so the FragmentManager can recreate it when restoring state; newInstance is
     * where arguments would go.
     */
    public NoNetworkFragment() {
    }

    public static NoNetworkFragment newInstance() {
        return new NoNetworkFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_network, container, false);
    }
}
