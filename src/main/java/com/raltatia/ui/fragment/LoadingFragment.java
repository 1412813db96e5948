/*
 * Shows a loading screen whose message comes from the fragment arguments or from setMessage, with
 * flags that control the logo, the tagline and the choice between the main and alternate text
 * views. Each setter stores its flag or text in a field and updates the matching view only if
 * onCreateView has already created it. onCreateView applies the stored fields to the newly
 * inflated views, so setters may be called before or after the view exists.
 */
package com.raltatia.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatia.ui.R;

public class LoadingFragment extends Fragment {
    private static final String ARG_MESSAGE = "message";

    /**
     * Set from the arguments in onCreate or by setMessage, and shown in whichever of the two text
     * views is visible.
     */
    private String mMessage;
    private TextView mTextView;
    private TextView mAlternateView;
    private ImageView mImageView;
    private TextView mTaglineView;

    private boolean mLogoHidden = false;
    private boolean mTaglineHidden = false;
    /**
     * When true the alternate text view is visible and the main one is gone, so exactly one of the
     * two is shown at a time.
     */
    private boolean mAlternateMessage = false;

    public LoadingFragment() {
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param message The loading message.
     * @return A new instance of fragment LoadingFragment.
     */
    public static LoadingFragment newInstance(String message) {
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the no-argument constructor instead
        // of newInstance, which leaves the message null.
        if (getArguments() != null) {
            mMessage = getArguments().getString(ARG_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_loading, container, false);

        mTextView = (TextView) root.findViewById(R.id.loading_text);
        // Both text views receive the same message, so switching between them with
        // setAlternateMessage never needs to reset the text.
        mTextView.setVisibility(mAlternateMessage ? View.GONE : View.VISIBLE);
        mTextView.setText(mMessage);

        mAlternateView = (TextView) root.findViewById(R.id.loading_alternate);
        mAlternateView.setVisibility(mAlternateMessage ? View.VISIBLE : View.GONE);
        mAlternateView.setText(mMessage);

        mImageView = (ImageView) root.findViewById(R.id.loading_image);
        mImageView.setVisibility(mLogoHidden ? View.GONE : View.VISIBLE);

        mTaglineView = (TextView) root.findViewById(R.id.loading_tagline);
        mTaglineView.setVisibility(mTaglineHidden ? View.GONE : View.VISIBLE);

        return root;
    }

    /**
     * Change loading message.
     *
     * @param text to be displayed.
     */
    public void setMessage(String text) {
        mMessage = text;
        // Views are null until onCreateView runs; the field keeps the text so that a later
        // inflation picks it up.
        if (mTextView != null) {
            mTextView.setText(mMessage);
        }
        if (mAlternateView != null) {
            mAlternateView.setText(mMessage);
        }
    }

    /**
     * Hide company logo.
     *
     * @param hidden value. Default - show logo.
     */
    public void setLogoHidden(boolean hidden) {
        mLogoHidden = hidden;
        if (mImageView != null) {
            mImageView.setVisibility(mLogoHidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Hide company tagline.
     *
     * @param hidden value. Default - show tagline.
     */
    public void setTaglineHidden(boolean hidden) {
        mTaglineHidden = hidden;
        if (mTaglineView != null) {
            mTaglineView.setVisibility(mTaglineHidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Show alternate message.
     *
     * @param show value. Default - hide the alternate message.
     */
    public void setAlternateMessage(boolean show) {
        mAlternateMessage = show;
        if (mTextView != null) {
            mTextView.setVisibility(mAlternateMessage ? View.GONE : View.VISIBLE);
        }
        if (mAlternateView != null) {
            mAlternateView.setVisibility(mAlternateMessage ? View.VISIBLE : View.GONE);
        }
    }
}
