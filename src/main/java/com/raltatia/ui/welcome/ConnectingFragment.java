package com.raltatia.ui.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatia.ui.R;

/**
 * Shown by WelcomeActivity as soon as the network is lost, while it waits up to 30 seconds for the
 * connection to come back.
 */
public class ConnectingFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them after a
     * configuration change or process death.
     */
    public ConnectingFragment() {
    }

    public static ConnectingFragment newInstance() {
        return new ConnectingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connecting, container, false);
    }
}
