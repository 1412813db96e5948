package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.model.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity showing the latest video episodes available, loading the first page content (20)
 */
public class LatestEpisodesActivity extends VideoLibraryTabsActivity {

	private static final String TAG = LatestEpisodesActivity.class.getName();
	private int mTotalVideos = 0;
	private List<Video> mVideos = new ArrayList<>();
	private Api mApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApi = Api.getInstance(getApplicationContext());

		mTabLatestEpisodes.setSelected(true);

		setBreadcrumbsTitle(getString(R.string.tab_latest_episodes));

		// Display loading fragment until latest episodes are loaded
		showLoadingFragment(R.string.loading_latest_episodes);

		// Load the first page of latest episodes
		loadLatestEpisodes(0, 20, new OnLoadedVideosListener() {
			@Override
			public void onLoaded(List<Video> videos) {
				// The videos go into the shared list before the fragment is created, because the
				// fragment reads this list in onCreateView.
				if (!isDestroyed() && !isFinishing()) {
					// Load videos from the page brought from API
					for (Video video : videos)
						mVideos.add(video);

					// Swap loading fragment for the content fragment
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.container, LatestEpisodesFragment.newInstance());
					// This can be called after onSaveInstanceState()
					ft.commitAllowingStateLoss();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Override transitions: we don't want any animation for going back
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public List<Video> getVideos() {
		return mVideos;
	}

	public int getTotalVideos() {
		return mTotalVideos;
	}

	/**
	 * Get up to {@code limit} latest episodes available, starting on {@code offset}
	 * @param offset
	 * @param limit
	 * @param listener
	 */
	public void loadLatestEpisodes(final int offset, int limit, final OnLoadedVideosListener listener) {
		// Cancel already running queries
		mApi.cancelAll("Api:getLatestVideoEpisodes");

		// Perform query to Api
		mApi.getLatestVideoEpisodes(
				offset,
				limit,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Responses that arrive after the activity is destroyed or finishing are
						// dropped, so no fragment or view is touched on a dead activity.
						if (!isDestroyed() && !isFinishing()) {
							try {
								// A status other than 200 inside a successful HTTP response is
								// shown as an error built from the status, title and reason
								// fields; if any of those is missing, the outer catch shows the
								// JSON error instead.
								if (response.getInt("status") == 200) {
									List<Video> videos = new ArrayList<>();
									JSONArray jsonVideos = response.getJSONArray("videos");
									Video video;
									for (int i = 0; i < jsonVideos.length(); i++) {
										// A malformed single video is logged and skipped so the
										// rest of the page still loads; the page can then hold
										// fewer items than the limit.
										try {
											video = ApiHelper.getVideoFromJson(jsonVideos.getJSONObject(i));
											videos.add(video);
										} catch (JSONException e) {
											Log.e(TAG, "Skipped loading video: " + e.toString());
										}
									}
									// Get total number of videos
									if (offset == 0)
										mTotalVideos = response.getJSONObject("pager").getInt("total");

									// Show tab networks if available
									boolean networksShown;
									// The "network" object is required; if it is absent,
									// getJSONObject throws and the whole page fails with the JSON
									// error fragment.
									JSONObject networks = response.getJSONObject("network");
									if (networks.has("id") && networks.getInt("id") > 0) {
										mTabNetworks.setVisibility(View.VISIBLE);
										networksShown = true;
									} else {
										mTabNetworks.setVisibility(View.GONE);
										networksShown = false;
									}

									// Remember network previous status
									SharedPreferences sharedPref = getSharedPreferences("VideoLibraryNetworksPreferences", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sharedPref.edit();
									editor.putBoolean("networks_previous_status", networksShown);
									editor.apply();

									// The listener runs only on a 200 status with a parsable body;
									// on any error it is never called, and an error fragment
									// replaces the content.
									listener.onLoaded(videos);
								} else {
									String title = response.getString("status") + ". " + response.getString("title");
									String description = response.getString("reason");
									showErrorFragment(title, description);
								}
							} catch (JSONException e) {
								Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
								String title = getResources().getString(R.string.json_error_title);
								String description = getResources().getString(R.string.json_error_message);
								showErrorFragment(title, description);
							}
						}
					}
		}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Communication errors are always logged, even when the activity is
						// finishing, but the error fragment is shown only while it is alive.
						Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
						if (!isDestroyed() && !isFinishing()) {
							String title = getResources().getString(R.string.communication_error_title);
							String description = getResources().getString(R.string.communication_error_details);
							showErrorFragment(title, description);
						}
					}
		});
	}

	public static class LatestEpisodesFragment extends Fragment {

		private int mTotalVideos = 0;
		private LatestEpisodesActivity mLatestEpisodesActivity;
		private List<Video> mVideos;

		public static LatestEpisodesFragment newInstance() {
			return new LatestEpisodesFragment();
		}

		/**
		 * Both onAttach overloads are kept so the activity reference is set on platform versions
		 * that call either one; the fragment works only inside a LatestEpisodesActivity.
		 */
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			try {
				mLatestEpisodesActivity = (LatestEpisodesActivity)activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must be a subclass of LatestEpisodesActivity");
			}
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			try {
				mLatestEpisodesActivity = (LatestEpisodesActivity)context;
			} catch (ClassCastException e) {
				throw new ClassCastException(context.toString() + " must be a subclass of LatestEpisodesActivity");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_video_library_content, container, false);

			// This is the same list instance the activity owns, not a copy, so adding to it here
			// also changes the activity's list.
			mVideos = mLatestEpisodesActivity.getVideos();
			mTotalVideos = mLatestEpisodesActivity.getTotalVideos();

			final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_video_library);
			final VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());

			boolean haveVideos = mVideos != null && mVideos.size() > 0;

			// Display counter
			final TextView headerTitle = (TextView) view.findViewById(R.id.header_title);
			final TextView headerCounter = (TextView) view.findViewById(R.id.header_counter);
			if (haveVideos) {
				headerTitle.setText(getString(R.string.tab_latest_episodes));
				headerCounter.setText(Html.fromHtml(String.format(getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos)));
			}

			// Both the focused and unfocused texts use the same plural form chosen from
			// mTotalVideos, so the wording matches the total count.
			final String totalText = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos);

			View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (!hasFocus) {
						// When no item is focused, display total number of videos
						headerCounter.setText(Html.fromHtml(totalText));
					} else {
						// When an item is focused, display its position in the grid: e.g. 5 of 20
						int position = recyclerView.getChildAdapterPosition(view) + 1;
						String text = String.format(mLatestEpisodesActivity.getResources().getQuantityString(R.plurals.current_grid_video_count, mTotalVideos), position, mTotalVideos);
						headerCounter.setText(Html.fromHtml(text));
					}
				}
			};

			if (haveVideos) {
				// Create listener to open the video when an item is clicked
				for (Video video : mVideos) {
					adapter.addVideo(video, listener, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Navigate to video details activity
							Intent i = new Intent(mLatestEpisodesActivity, VideoDetailsActivity.class);
							i.putExtra("video_id", video.getId());
							i.putExtra("latest_episodes", true);
							startActivity(i);
							// Override transitions: we don't want any animation for going back
							mLatestEpisodesActivity.overridePendingTransition(0, 0);
						}
					});
				}
			}

			final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
			recyclerView.setLayoutManager(gridLayoutManager);
			int spacing = (int) getResources().getDimension(R.dimen.video_library_grid_spacing);
			recyclerView.addItemDecoration(new SpaceItemDecoration(spacing));
			recyclerView.setHasFixedSize(true);
			recyclerView.setAdapter(adapter);

			// Wait activity is ready to set the focus on first item
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The holder is null when item 0 is not laid out yet, for example when the
					// list is empty; then no focus is requested.
					RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
					if (holder != null)
						holder.itemView.requestFocus();

					// Remove the listener so this will not be fired again on this same activity
					recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});

			// Load more items when end of grid is reached
			recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(gridLayoutManager) {
				@Override
				public void onLoadMore() {
					// Ensure we don't perform loads after last item was already done
					if (mVideos.size() >= mTotalVideos)
						return;

					// The next page starts at the number of videos already held, so offset equals
					// mVideos.size(); the list shared with the activity grows as pages arrive,
					// giving offsets 0, 20, 40 and so on.
					mLatestEpisodesActivity.loadLatestEpisodes(mVideos.size(), 20, new OnLoadedVideosListener() {
						@Override
						public void onLoaded(List<Video> videos) {
							// Load videos from the page brought from API
							for (final Video video : videos) {
								// The check runs for each video, so items are no longer added once
								// the activity starts finishing.
								if (!mLatestEpisodesActivity.isDestroyed() && !mLatestEpisodesActivity.isFinishing()) {
									mVideos.add(video);
									// Add videos to the recyclerview adapter
									adapter.addVideo(video, listener, new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											// Navigate to video details activity
											Intent i = new Intent(mLatestEpisodesActivity, VideoDetailsActivity.class);
											i.putExtra("video_id", video.getId());
											i.putExtra("latest_episodes", true);
											startActivity(i);
											// Override transitions: we don't want any animation for going back
											mLatestEpisodesActivity.overridePendingTransition(0, 0);
										}
									});
								}
							}
						}
					});
				}
			});

			// With no videos, the header and grid are hidden and the empty-state text is shown;
			// onLoadMore still returns at once because 0 >= mTotalVideos whenever the total is 0.
			if (!haveVideos) {
				// Show fallback text: there are no videos to show
				LinearLayout header = (LinearLayout) view.findViewById(R.id.video_library_header);
				header.setVisibility(View.GONE);
				TextView fallback = (TextView) view.findViewById(R.id.video_library_empty);
				fallback.setText(R.string.no_latest_episodes_available);
				fallback.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
			}
			return view;
		}
	}
}
