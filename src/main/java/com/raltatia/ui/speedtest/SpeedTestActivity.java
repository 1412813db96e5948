/*
 * Runs a download speed test in one activity that swaps screens in a single container. A loading
 * screen shows while settings are fetched, then the test screen, then a results screen, and an
 * error screen can replace any of them. The activity reads the settings (download URL, expected
 * size, ISP, grade thresholds), starts a throwaway connection to the download host, and hands the
 * URL to the test fragment. The test fragment's background task measures connect latency,
 * downloads the file while publishing progress and speed, stores the result and opens the results
 * fragment. That fragment grades the speed against the thresholds held by the activity, and can
 * restart the cycle or send the result through a separate call for logged-in users.
 */
package com.raltatia.ui.speedtest;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestActivity extends BaseActivity {

	private static final String TAG = SpeedTestActivity.class.getName();

	private Api mApi;

	/**
	 * Inclusive upper bounds in bits per second for the slow and average grades. The settings
	 * response sets them, or the defaults do, and the results fragment reads them through the
	 * getters below.
	 */
	private long mGradeSlow;
	private long mGradeAverage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed_test);
		mApi = Api.getInstance(getApplicationContext());

		// Only load the fragments when we're not restoring previous state, or when the restored
		// state was still loading the settings
		if (savedInstanceState == null || getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoadingFragment) {
			loadSpeedTest();
		} else {
			// On a real restore the settings request is not repeated, so the thresholds must come
			// back from the bundle or every result would be graded against zero.
			mGradeSlow = savedInstanceState.getLong("grade_slow");
			mGradeAverage = savedInstanceState.getLong("grade_average");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks the Api to cancel work under the settings request's tag, so the listeners below do
		// not run against a destroyed activity.
		mApi.cancelAll("Api:getSpeedTestSettings");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The restored results are graded again with the same thresholds
		outState.putLong("grade_slow", mGradeSlow);
		outState.putLong("grade_average", mGradeAverage);
	}

	public long getGradeSlow() {
		return mGradeSlow;
	}

	public long getGradeAverage() {
		return mGradeAverage;
	}

	/**
	 * Called on first start and from the results fragment's "test again" button. It always
	 * refetches settings, so a new test may get a different URL and new thresholds.
	 */
	private void loadSpeedTest() {
		LoadingFragment fragment = LoadingFragment.newInstance(getString(R.string.speedtest_loading_settings));

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fragment, fragment);
		// The state-loss variant avoids the exception a plain commit throws if this runs after the
		// activity has saved its state.
		transaction.commitAllowingStateLoss();

		loadSpeedTestSettings();
	}

	private void loadSpeedTestSettings() {
		mApi.getSpeedTestSettings(
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// The "status" checked here is a field in the JSON body, not the HTTP
							// code of the reply.
							if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
								// download_url, expected_byte_size and location are required, and
								// a missing one throws JSONException, which shows the JSON error
								// screen. Only isp and grades are optional.
								String url = response.getString("download_url");
								int expectedByteSize = response.getInt("expected_byte_size");
								JSONObject location = response.getJSONObject("location");
								String isp = location.has("isp") ? location.getString("isp") :
										getString(R.string.speedometer_default_isp);
								if (response.has("grades")) {
									// If "grades" is present, both "slow" and "average" must be in
									// it, or the whole response counts as a JSON error.
									JSONObject grades = response.getJSONObject("grades");
									mGradeSlow = grades.getLong("slow");
									mGradeAverage = grades.getLong("average");
								} else {
									// Default values
									mGradeSlow = 3000000;
									mGradeAverage = 4000000;
								}

								// A malformed URL only skips the warm-up connection. The test
								// fragment is still shown, and the same URL fails again when Start
								// is pressed, where it does get an error screen.
								try {
									URL downloadUrl = new URL(url);
									InitialiseNetworkTask initialiseNetworkTask = new InitialiseNetworkTask();
									initialiseNetworkTask.execute(downloadUrl);
								} catch (MalformedURLException e) {
									// Do nothing and keep going
								}
								FragmentManager fragmentManager = getSupportFragmentManager();
								FragmentTransaction transaction = fragmentManager.beginTransaction();
								transaction.replace(R.id.fragment, SpeedTestFragment.newInstance(url, expectedByteSize, isp));
								transaction.commitAllowingStateLoss();
							} else {
								// Request was unsuccessful
								showErrorFragment(response.getString("status") + ". " +
														  response.getString("title"), response.getString("reason"));
							}
						} catch (JSONException e) {
							Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
							showErrorFragment(getResources().getString(R.string.json_error_title), getResources()
									.getString(R.string.json_error_message));
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
						showErrorFragment(getResources().getString(R.string.communication_error_title), getResources()
								.getString(R.string.communication_error_details));
					}
				});
	}

	/**
	 * Public so the nested fragments can report failures through the activity. It replaces
	 * whatever screen is showing.
	 */
	public void showErrorFragment(String errorTitle, CharSequence errorMessage) {
		ErrorFragment errorFragment = ErrorFragment.newInstance(errorTitle, errorMessage);
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.fragment, errorFragment).commitAllowingStateLoss();
		// The fragment has to be attached before its default button action can be set
		fragmentManager.executePendingTransactions();
		errorFragment.setButtonDefaultAction();
	}

	private void sendResults(long connectionSpeed, long connectionLatency) {
		// Runs after every successful test with no user action. Failures are only logged, so the
		// user never sees whether storing worked.
		mApi.storeSpeedTestResult(connectionSpeed,
				connectionLatency,
				getDeviceName(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("status") != HttpURLConnection.HTTP_OK) {
								// Server/network errors
								Log.e(TAG, response.getString("status") + ". " +
												   response.getString("title") +
												   ":" + response.getString("reason"));
							}
						} catch (JSONException e) {
							Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
					}
				});
	}

	private String getDeviceName() {
		// Builds a label of manufacturer, model and OS release separated by spaces, sent with
		// every stored result.
		return Build.MANUFACTURER + ' ' + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	/**
	 * The test screen. Its inputs travel in the arguments bundle, so a fragment recreated by the
	 * system gets the same URL, size and ISP back in onCreate.
	 */
	public static class SpeedTestFragment extends Fragment {
		private static final String ARG_DOWNLOAD_URL = "arg_download_url";
		private static final String ARG_EXPECTED_SIZE_IN_BYTES = "arg_expected_size_in_bytes";
		private static final String ARG_ISP = "arg_isp";

		/**
		 * Set in onAttach. The background task uses it to show errors, store results and switch to
		 * the results fragment.
		 */
		private SpeedTestActivity mSpeedTestActivity;
		private Speedometer mSpeedometer;

		private String mDownloadUrl;
		private int mExpectedSizeInBytes;
		private String mIsp;

		private DownloadFilesTask mDownloadFilesTask;

		private Button mStartTestButton;
		private Button mStopTestButton;

		public static SpeedTestFragment newInstance(String downloadUrl, int expectedSizeInBytes, String isp) {
			SpeedTestFragment fragment = new SpeedTestFragment();
			Bundle args = new Bundle();
			args.putString(ARG_DOWNLOAD_URL, downloadUrl);
			args.putInt(ARG_EXPECTED_SIZE_IN_BYTES, expectedSizeInBytes);
			args.putString(ARG_ISP, isp);
			fragment.setArguments(args);
			return fragment;
		}

		public SpeedTestFragment() {
			// Required empty public constructor
		}

		/**
		 * Attach callback used by older API levels.
		 **/
		@SuppressWarnings("deprecation")
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			try {
				// Only SpeedTestActivity can host this fragment. Any other host fails at attach
				// with a message naming the host.
				mSpeedTestActivity = (SpeedTestActivity) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement SpeedTestActivity");
			}
		}

		/**
		 * Attach callback used by newer API levels.
		 **/
		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			try {
				mSpeedTestActivity = (SpeedTestActivity) context;
			} catch (ClassCastException e) {
				throw new ClassCastException(context.toString() + " must implement SpeedTestActivity");
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (getArguments() != null) {
				mDownloadUrl = getArguments().getString(ARG_DOWNLOAD_URL);
				mExpectedSizeInBytes = getArguments().getInt(ARG_EXPECTED_SIZE_IN_BYTES);
				mIsp = getArguments().getString(ARG_ISP);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_speed_test, container, false);
			mSpeedometer = (Speedometer) view.findViewById(R.id.speedometer);
			mSpeedometer.setIsp(mIsp);
			mStartTestButton = (Button) view.findViewById(R.id.start);
			mStopTestButton = (Button) view.findViewById(R.id.stop);
			// Button "onClick" listeners
			mStartTestButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						URL downloadUrl = new URL(mDownloadUrl);
						// A fresh task is built on each press because an AsyncTask instance can
						// execute only once.
						mDownloadFilesTask = new DownloadFilesTask(mExpectedSizeInBytes);
						mDownloadFilesTask.execute(downloadUrl);
						mStartTestButton.setVisibility(View.GONE);
						mStopTestButton.setVisibility(View.VISIBLE);
						mStopTestButton.requestFocus();
					} catch (MalformedURLException e) {
						// Display error fragment with specified error message
						String errorTitle = getString(R.string.speedtest_error_title);
						String errorMessage = getString(R.string.speedtest_init_error_message);
						mSpeedTestActivity.showErrorFragment(errorTitle, errorMessage);
					}
				}
			});
			mStartTestButton.requestFocus();
			mStopTestButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancelling only sets the task's cancel flag and interrupts it. The read loop
					// notices on its next chunk, and onCancelled then stops the speedometer.
					cancelDownload();
					mStartTestButton.setVisibility(View.VISIBLE);
					mStartTestButton.requestFocus();
					mStopTestButton.setVisibility(View.GONE);
				}
			});

			return view;
		}

		// Cancel the download task immediately when we navigate away from the fragment.
		@Override
		public void onStop() {
			super.onStop();
			cancelDownload();
		}

		private void cancelDownload() {
			// Null until the first press of Start. Cancelling a task that has already finished
			// does nothing.
			if (mDownloadFilesTask != null) {
				mDownloadFilesTask.cancel(true);
			}
		}

		// AsyncTask: DownloadFilesTask
		// Input: URL
		// Publish: Long
		// Output: Long
		// DESC: Defines a task that downloads the content from a specified URL
		private class DownloadFilesTask extends AsyncTask<URL, Long, Long> {
			/**
			 * Minimum milliseconds between progress updates to the speedometer.
			 */
			private static final int UPDATE_THRESHOLD = 100;

			private long mStartTime;
			private int mExpectedSizeInBytes;
			private long mConnectionLatency;
			/**
			 * Written on the background thread and read in onPostExecute. A non-null value makes
			 * the run count as failed even though a speed of 0 is returned.
			 */
			private Exception mExceptionThrown;

			public DownloadFilesTask(int expectedSizeInBytes) {
				mExpectedSizeInBytes = expectedSizeInBytes;
			}

			@Override
			protected Long doInBackground(URL... params) {
				// First calculate latency for this connection
				mConnectionLatency = getLatency(params[0]);

				int downloadedBytes = 0;
				HttpURLConnection con = null;
				InputStream in = null;

				try {
					con = (HttpURLConnection) params[0].openConnection();
					// Caching is disabled and the connection is closed after use, so every byte is
					// fetched from the network.
					con.setDefaultUseCaches(false);
					con.setUseCaches(false);
					con.setRequestProperty("Connection", "close");
					con.setConnectTimeout(10000);
					// A stall of more than 5 seconds between reads raises an IOException, which
					// ends the test as an error rather than a low speed.
					con.setReadTimeout(5000);
					con.connect();
					in = con.getInputStream();

					mStartTime = System.currentTimeMillis();
					long lastUpdate = System.currentTimeMillis();
					long trackTime = 0;
					int read;
					byte[] buf = new byte[2048];
					// Reads in 2 KB chunks until end of stream. The cancel check runs after each
					// read, so a cancel takes effect at the next chunk boundary.
					while ((read = in.read(buf, 0, buf.length)) != -1) {
						if (isCancelled()) {
							in.close();
							break;
						}

						downloadedBytes += read;
						// trackTime is measured after each read, so the first chunk never
						// publishes. After that, an update is sent once at least 100 ms have
						// passed since the last one.
						if (trackTime >= UPDATE_THRESHOLD) {
							// Percent of the expected size. For example, 1,000,000 of 4,000,000
							// bytes gives 25. The value is not capped, so a larger file than
							// expected can exceed 100.
							int progress = (int) (((double) downloadedBytes / (double) mExpectedSizeInBytes) * 100);
							long speed = calculate(downloadedBytes);
							// Progress and speed are both sent as Long because the task publishes
							// a single value type.
							publishProgress((long) progress, speed);
							lastUpdate = System.currentTimeMillis();
						}
						trackTime = System.currentTimeMillis() - lastUpdate;
					}
					// Also reached after a cancel breaks the loop. In that case AsyncTask calls
					// onCancelled instead of onPostExecute, so the value is not used.
					return calculate(downloadedBytes);
				} catch (IOException e) {
					// Remember the error and return invalid speed (0)
					mExceptionThrown = e;
					// Zero paired with mExceptionThrown marks a failed run. onPostExecute checks
					// the exception, not the value.
					return 0L;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							// Ignore close failures
						}
					}
					if (con != null) {
						con.disconnect();
					}
				}
			}

			// Update progress bar
			protected void onProgressUpdate(Long... values) {
				mSpeedometer.update(values[0].intValue(), values[1]);
			}

			// Called after download has finished
			protected void onPostExecute(Long speed) {
				// Runs on the UI thread. On failure the error screen replaces this fragment, and
				// no result is stored.
				if (mExceptionThrown != null) {
					// Some exception occurred, show an ErrorFragment
					Log.e(TAG, !TextUtils.isEmpty(mExceptionThrown.getMessage()) ?
							mExceptionThrown.getMessage() :
							mExceptionThrown.toString());
					String errorTitle = getString(R.string.speedtest_error_title);
					String errorMessage = getString(R.string.speedtest_error_message_exception);
					mSpeedTestActivity.showErrorFragment(errorTitle, errorMessage);
				} else {
					mSpeedometer.update(100, speed);
					// Stores the result before switching screens. The button reset below only
					// matters if the replace does not happen straight away.
					mSpeedTestActivity.sendResults(speed, mConnectionLatency);
					mStartTestButton.setVisibility(View.VISIBLE);
					mStartTestButton.requestFocus();
					mStopTestButton.setVisibility(View.GONE);

					FragmentManager manager = mSpeedTestActivity.getSupportFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					// The ISP shown on the results screen comes from this fragment, while the
					// grade thresholds are read from the activity later.
					transaction.replace(R.id.fragment, SpeedTestResultsFragment.newInstance(speed, mConnectionLatency,
							mIsp));
					transaction.commitAllowingStateLoss();
				}
			}

			@Override
			protected void onCancelled(Long speed) {
				mSpeedometer.stop();
			}

			/**
			 * Returns the latency in milliseconds for a connection to the URL's host and port.
			 * @param url URL whose host to connect to, on its port (80 when it names none)
			 * @return elapsed time of the connection attempt in milliseconds
			 */
			private long getLatency(URL url) {
				long start = System.currentTimeMillis();
				try {
					Socket sock = new Socket();
					sock.setKeepAlive(false);
					// A URL without an explicit port falls back to 80 even for https, and the
					// connect waits at most 15 seconds.
					sock.connect(new InetSocketAddress(url.getHost(), url.getPort() == -1 ? 80 : url.getPort()), 15000);
					sock.close();
				} catch (IOException ioe) {
					// Ignore, the elapsed time is still returned
				}
				// The time is returned even if the connect failed, so an unreachable host reports
				// roughly the time until the failure or the 15 s timeout.
				return System.currentTimeMillis() - start;
			}

			private long calculate(long readedBytes) {
				// Elapsed time since the stream opened, not since the task began.
				long interval = System.currentTimeMillis() - mStartTime;
				// Set the minimum value for bps to 1ms in order to avoid a divide by 0 error
				if (interval == 0) {
					interval = 1;
				}
				// Bits per second. For example, 500,000 bytes after 1,000 ms gives 4,000,000 /
				// 1,000 = 4,000, times 1,000 = 4,000,000. Dividing before multiplying drops any
				// remainder of whole bits per millisecond.
				return ((readedBytes * 8) / interval) * 1000;
			}
		}
	}

	/**
	 * The results screen. It holds the measured speed, latency and ISP in its arguments, and reads
	 * grade thresholds from the host activity each time its view is built.
	 */
	public static class SpeedTestResultsFragment extends Fragment {
		private static final String ARG_DOWNLOAD_SPEED = "arg_download_speed";
		private static final String ARG_LATENCY = "arg_latency";
		private static final String ARG_ISP = "arg_isp";

		private SpeedTestActivity mSpeedTestActivity;
		private TextView mIconView;
		private TextView mResultView;
		private TextView mResultActionView;
		private TextView mResultGradeView;
		private TextView mIspView;
		private TextView mLatencyView;
		private TextView mDownloadView;

		private Button mTestAgainButton;
		private Button mSendResultsButton;

		private long mDownloadSpeed;
		private long mLatency;
		private String mIsp;

		public static SpeedTestResultsFragment newInstance(long downloadSpeed, long latency, String isp) {
			SpeedTestResultsFragment fragment = new SpeedTestResultsFragment();
			Bundle args = new Bundle();
			args.putLong(ARG_DOWNLOAD_SPEED, downloadSpeed);
			args.putLong(ARG_LATENCY, latency);
			args.putString(ARG_ISP, isp);
			fragment.setArguments(args);
			return fragment;
		}

		public SpeedTestResultsFragment() {
			// Required empty public constructor
		}

		/**
		 * Attach callback used by older API levels.
		 **/
		@SuppressWarnings("deprecation")
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			try {
				mSpeedTestActivity = (SpeedTestActivity) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement SpeedTestActivity");
			}
		}

		/**
		 * Attach callback used by newer API levels.
		 **/
		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			try {
				mSpeedTestActivity = (SpeedTestActivity) context;
			} catch (ClassCastException e) {
				throw new ClassCastException(context.toString() + " must implement SpeedTestActivity");
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (getArguments() != null) {
				mDownloadSpeed = getArguments().getLong(ARG_DOWNLOAD_SPEED);
				mLatency = getArguments().getLong(ARG_LATENCY);
				mIsp = getArguments().getString(ARG_ISP);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_speed_test_results, container, false);
			mIconView = (TextView) view.findViewById(R.id.speedtest_result_icon);
			mResultView = (TextView) view.findViewById(R.id.speedtest_result);
			mResultActionView = (TextView) view.findViewById(R.id.speedtest_result_action);
			mResultGradeView = (TextView) view.findViewById(R.id.speedtest_result_grade);

			// The grades are inclusive upper bounds in bits per second. A speed equal to the slow
			// grade counts as slow. The thresholds are read from the activity, so they are the
			// values set by the last settings response (kept over a restore), or the defaults.
			if (mDownloadSpeed <= mSpeedTestActivity.getGradeSlow()) {
				mIconView.setBackgroundResource(R.drawable.speedtest_face_slow);
				mResultView.setText(R.string.speedtest_result_slow);
				mResultActionView.setText(R.string.speedtest_result_action_slow);
				mResultGradeView.setText(R.string.speedtest_grade_c);
				mResultGradeView.setTextColor(ContextCompat.getColor(mSpeedTestActivity,
						com.raltatia.ui.R.color.speedtest_grade_slow));
			} else if (mDownloadSpeed <= mSpeedTestActivity.getGradeAverage()) {
				mIconView.setBackgroundResource(R.drawable.speedtest_face_average);
				mResultView.setText(R.string.speedtest_result_average);
				mResultActionView.setText(R.string.speedtest_result_action_average);
				mResultGradeView.setText(R.string.speedtest_grade_b);
				mResultGradeView.setTextColor(ContextCompat.getColor(mSpeedTestActivity,
						com.raltatia.ui.R.color.speedtest_grade_average));
			} else {
				mIconView.setBackgroundResource(R.drawable.speedtest_face_fast);
				mResultView.setText(R.string.speedtest_result_fast);
				mResultActionView.setText(getString(R.string.speedtest_result_action_fast,
						getString(R.string.app_name)));
				mResultGradeView.setText(R.string.speedtest_grade_a);
				mResultGradeView.setTextColor(ContextCompat.getColor(mSpeedTestActivity,
						com.raltatia.ui.R.color.speedtest_grade_fast));
			}
			// Display speed test ISP, latency and download speed
			mIspView = (TextView) view.findViewById(R.id.speedtest_result_isp);
			mIspView.setText(getString(R.string.speedtest_result_isp, mIsp));
			mLatencyView = (TextView) view.findViewById(R.id.speedtest_result_latency);
			// Latency is shown in raw milliseconds as measured by the test task.
			mLatencyView.setText(getString(R.string.speedtest_result_latency_value, mLatency));
			mDownloadView = (TextView) view.findViewById(R.id.speedtest_result_download);
			mDownloadView.setText(format(mDownloadSpeed));

			mTestAgainButton = (Button) view.findViewById(R.id.test_again);
			mSendResultsButton = (Button) view.findViewById(R.id.send_results);
			// Button "onClick" listeners
			mTestAgainButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Restarts the whole flow from the loading screen, including a new settings
					// request.
					mSpeedTestActivity.loadSpeedTest();
				}
			});
			mTestAgainButton.requestFocus();

			mSendResultsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Distinct from the automatic store in sendResults. This call goes out only
					// for a logged-in user, and its outcome is shown as a toast.
					Api api = Api.getInstance(mSpeedTestActivity);
					if (api.isLoggedIn()) {
						// User is already logged in and we can send data
						api.sendSpeedTestResult(mDownloadSpeed, mLatency,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										try {
											if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
												// Send successful
												Toast.makeText(mSpeedTestActivity, R.string.speedtest_results_sent,
														Toast.LENGTH_LONG).show();
											} else {
												// Server/network errors
												Toast.makeText(mSpeedTestActivity, response.getString("status") + ". " +
														response.getString("title") + ":" + response.getString
														("reason"), Toast.LENGTH_LONG).show();
											}
										} catch (JSONException e) {
											Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString
													());
											Toast.makeText(mSpeedTestActivity, getResources().getString(R.string
													.json_error_message), Toast.LENGTH_LONG).show();
										}
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error
												.toString());
										Toast.makeText(mSpeedTestActivity, getResources().getString(R.string
												.communication_error_details), Toast.LENGTH_LONG).show();
									}
								});
					} else {
						// Nothing is sent when the user is not logged in; the toast asks them to
						// log in.
						Toast.makeText(mSpeedTestActivity, R.string.speedtest_login, Toast.LENGTH_LONG).show();
					}
				}
			});

			return view;
		}

		@Override
		public void onStop() {
			super.onStop();
		}

		// Calculates download speed in an easy to read format
		private String format(long speed) {
			// Zero is shown with the "M" suffix rather than as a bare 0.
			if (speed == 0) {
				return getString(R.string.speedtest_result_format_speed, 0, "M");
			}
			if (speed < 1000) {
				// Below 1000 bps the raw value is shown with no suffix.
				return getString(R.string.speedtest_result_format_speed, speed, "");
			}
			double modifier;
			// exp is the whole power of 1000 in the speed. For 4,500,000 the log ratio is about
			// 2.2, so exp is 2, the unit is 'M' and the shown value is 4.5.
			int exp = (int) (Math.log(speed) / Math.log(1000));
			char unit = "KMGTPE".charAt(exp - 1);
			String suffix = "" + unit;
			modifier = Math.pow(1000, exp);
			return getString(R.string.speedtest_result_format_speed, (speed / modifier), suffix);
		}
	}

	// Opens a throwaway connection to the download host ahead of the test, so the host name is already resolved
	private class InitialiseNetworkTask extends AsyncTask<URL, Void, Void> {
		/**
		 * Connect failures and timeouts are swallowed, and nothing is returned, so this task never
		 * affects the test screen.
		 */
		@Override
		protected Void doInBackground(URL... params) {
			try {
				Socket sock = new Socket();
				sock.setKeepAlive(false);
				sock.connect(new InetSocketAddress(params[0].getHost(), params[0].getPort() == -1 ? 80 : params[0].getPort()), 15000);
				sock.close();
			} catch (IOException e) {
				// Do nothing and carry on
			}
			return null;
		}
	}
}
