package com.raltatia.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.welcome.WelcomeActivity;

/**
 * Display error fragment by setting title and message and optionally a button with click listener.
 */
public class ErrorFragment extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    // the fragment initialization parameters
    private String mTitle;
    private CharSequence mMessage;

    private TextView mMessageView;
    private TextView mTitleView;

    private String mButtonText;

    private View.OnClickListener mButtonClickListener;
    private Button mButton;
    private View mErrorFrame;

    public ErrorFragment() {
    }

    /**
     * Use this factory method to create an instance of this fragment using the provided parameters.
     * @param title The error dialog title.
     * @param message The error dialog message.
     * @return A new instance of fragment ErrorFragment.
     */
    public static ErrorFragment newInstance(String title, CharSequence message) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_error, container, false);

        mErrorFrame = root.findViewById(R.id.error_fragment);

        mMessageView = (TextView) root.findViewById(R.id.error_message);
        // Each update call only works once its view exists; values set before onCreateView are
        // stored and applied here.
        updateMessage();

        mButton = (Button) root.findViewById(R.id.button);
        // updateButton requests focus on the button, so it runs before the title is bound.
        updateButton();

        mTitleView = (TextView) root.findViewById(R.id.title);
        updateTitle();

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            // Arguments overwrite any title or message set through the setters before onCreate
            // ran.
            mMessage = getArguments().getCharSequence(ARG_MESSAGE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Focus goes to the frame on start, taking it from the button that updateButton focused
        // during view creation.
        mErrorFrame.requestFocus();
    }

    /**
     * Set error dialog title.
     * @param title which will be displayed.
     */
    public void setTitle(String title) {
        mTitle = title;
        updateTitle();
    }

    /**
     * Get the error dialog title.
     * @return The error dialog title.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Set error dialog message.
     * @param message which will be displayed.
     */
    public void setMessage(CharSequence message) {
        mMessage = message;
        updateMessage();
    }

    /**
     * Get the error dialog message.
     * @return The error dialog message.
     */
    public CharSequence getMessage() {
        return mMessage;
    }

    /**
     * Set error dialog button.
     * @param text which will be displayed.
     */
    public void setButtonText(String text) {
        mButtonText = text;
        updateButton();
    }

    /**
     * Get the error dialog button text.
     * @return The error dialog button text.
     */
    public String getButtonText() {
        return mButtonText;
    }

    /**
     * Set error dialog button click listener.
     * @param listener on press action.
     */
    public void setButtonClickListener(View.OnClickListener listener) {
        mButtonClickListener = listener;
        updateButton();
    }

    /**
     * Get the error dialog button click listener.
     * @return The error dialog button click listener.
     */
    public View.OnClickListener getButtonClickListener() {
        return mButtonClickListener;
    }

    /**
     * Set error dialog default with button text and click listener.
     */
    public void setButtonDefaultAction() {
        // getResources needs the fragment to be attached to an activity, so this must be called
        // after attachment.
        setButtonText(getResources().getString(R.string.dismiss_error));
        setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity returns null once the fragment is detached, so a click after
                // detachment would fail here.
                Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    private void updateTitle() {
        if (mTitleView != null) {
            mTitleView.setText(mTitle);
            // An empty or null title hides the view so it takes no layout space.
            mTitleView.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
        }
    }

    private void updateMessage() {
        if (mMessageView != null) {
            mMessageView.setText(mMessage);
            mMessageView.setVisibility(TextUtils.isEmpty(mMessage) ? View.GONE : View.VISIBLE);
        }
    }

    private void updateButton() {
        if (mButton != null) {
            mButton.setText(mButtonText);
            mButton.setOnClickListener(mButtonClickListener);
            // The button is shown only when it has text; a listener without text leaves it hidden.
            mButton.setVisibility(TextUtils.isEmpty(mButtonText) ? View.GONE : View.VISIBLE);
            // Every button update pulls focus to it, even when it ends up hidden.
            mButton.requestFocus();
        }
    }
}
