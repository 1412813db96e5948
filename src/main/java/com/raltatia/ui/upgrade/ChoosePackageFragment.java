/*
 * Displays the loaded packages in a horizontal list with scroll arrows and a back button. On
 * attach it takes the activity's package list by reference. It fills a ChoosePackageAdapter from
 * that list with one shared click listener, which reports the chosen package to
 * ChoosePackageActivity.onPackageSelected, and it keeps the left and right arrows in step with
 * what is visible. The back button's target depends on the channel and video ids the activity
 * received.
 */
package com.raltatia.ui.upgrade;

import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.welcome.WelcomeActivity;

import java.util.ArrayList;
import java.util.List;

public class ChoosePackageFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private ChoosePackageActivity mActivity;
    private TextView mArrowLeft, mArrowRight;
    /**
     * From onAttach on, this points to the activity's own list rather than holding separate
     * entries.
     */
    private List<com.raltatia.ui.model.Package> mPackages = new ArrayList<>();

    public static ChoosePackageFragment newInstance() {
        ChoosePackageFragment fragment = new ChoosePackageFragment();
        return fragment;
    }

    public ChoosePackageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment only works inside ChoosePackageActivity; any other host fails at once with
        // a clearer message.
        try {
            mActivity = (ChoosePackageActivity) context;
            mPackages = mActivity.getPackages();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must extend ChoosePackageActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_choose_package, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = (TextView) view.findViewById(R.id.title);
        if(mActivity.getSelectedChannelId()>0){
            title.setText(R.string.channel_available_packages_title);
        }else {
            // The find-package string is formatted with the app name.
            title.setText(String.format(getString(R.string.find_package_title), getString(R.string.app_name)));
        }

        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        // Html.fromHtml lets markup in the purchase hint string render, with a shop location
        // filled into its format argument.
        subtitle.setText(Html.fromHtml(String.format(getString(R.string.visit_purchase_package), "https://shop.example".replace("http://", "") + "/offers")));

        // find the arrows
        mArrowLeft = (TextView) view.findViewById(R.id.arrow_left);
        mArrowRight = (TextView) view.findViewById(R.id.arrow_right);

        // find the packages recycler view
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        // set fixed size
        mRecyclerView.setHasFixedSize(true);

        // create a new packages adapter
        ChoosePackageAdapter packagesAdapter = new ChoosePackageAdapter(getActivity());

        // fill the packages adapter with data

        if (mPackages.size() > 0) {

            // One listener serves every row: it looks up the clicked row's position in the
            // recycler view instead of capturing a package.
            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // get the package position
                    int clickedPackagePosition = mRecyclerView.getChildAdapterPosition(view);

                    // get the selected package
                    com.raltatia.ui.model.Package selectedPackage = ((ChoosePackageAdapter) mRecyclerView.getAdapter()).getItem(clickedPackagePosition);

                    mActivity.onPackageSelected(selectedPackage);
                }
            }; // onClickListener -- END

            for (com.raltatia.ui.model.Package item : mPackages) {
                // The focus listener is null, so rows get no focus callback.
                packagesAdapter.addItem(item, null, onClickListener);
            }
        }

        // connect the recycler view adapter
        mRecyclerView.setAdapter(packagesAdapter);

        // global layout listener
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Runs once after the first layout, when visible positions are known, and then removes
            // itself.
            @Override
            public void onGlobalLayout() {

                updateArrows();
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }); // global layout listener -- END

        // scroll listener
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Arrows are refreshed on each scroll state change, including when scrolling
                // settles.
                updateArrows();
            }
        });
        // scroll listener -- END

        Button backButton = (Button) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;

                // With a video id the activity simply finishes and returns to the previous screen.
                // With only a channel id the channel player opens with the new-task and clear-top
                // flags. With neither, the welcome screen opens with the same flags.
                if (mActivity.getSelectedChannelId() > 0) {
                    if (mActivity.getSelectedVideoId() > 0) {
                        mActivity.finish();
                    } else {
                        intent = new Intent(mActivity, ChannelActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Back to the channel player, which offered the packages.
                        intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
                        startActivity(intent);
                    }
                } else {
                    intent = new Intent(mActivity, WelcomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
        // Focus starts on the back button.
        backButton.requestFocus();
    }

    /**
     * Shows the left arrow when the first visible row is past position 0, and the right arrow when
     * the last visible row is before the final item. For example, with five packages and rows 0 to
     * 2 visible, only the right arrow shows; with no items, both positions are -1 and both arrows
     * are hidden.
     */
    private void updateArrows() {
        if (((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition() > 0) {
            mArrowLeft.setVisibility(View.VISIBLE);
        } else {
            mArrowLeft.setVisibility(View.INVISIBLE);
        }
        if (((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition() < mRecyclerView.getAdapter().getItemCount() - 1) {
            mArrowRight.setVisibility(View.VISIBLE);
        } else {
            mArrowRight.setVisibility(View.INVISIBLE);
        }
    }

}
