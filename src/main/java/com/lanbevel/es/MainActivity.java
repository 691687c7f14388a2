/*
 * Shows server messages in an expandable list and registers the device for push messages. onCreate
 * checks connectivity and runs the GCM device and manifest checks. It starts GCM registration when
 * no id is stored, and in both cases calls register, which posts the id with the device's
 * ANDROID_ID. Each onResume calls getMessage, which fetches JSON on a worker thread, builds
 * MessageList items and swaps them into the static list on the UI thread. hasInternetConnectivity
 * gates both paths and shows an alert when offline.
 */
package com.lanbevel.es;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.ExpandableListView;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity {

	private String TAG = MainActivity.class.getSimpleName();
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	/**
	 * This static list is shared with the adapter. getMessage refills it on the UI thread once a
	 * fetch has succeeded.
	 */
	public static ArrayList<MessageList> messagelist = new ArrayList<MessageList>();

	static Activity activity = null;
	ExpandableListView expListView;
	ExpandableListAdapter listAdapter;
	String android_id;

	protected void onCreate(Bundle savedInstanceState) {
		// penaltyLog only logs main-thread disk and network access.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		activity = this;
		// register sends this as device_id.
		android_id = Settings.Secure.getString(
				getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		expListView = (ExpandableListView) findViewById(R.id.messageList);
		// When offline, no GCM checks or registration run; hasInternetConnectivity has already
		// shown its alert.
		if (hasInternetConnectivity(this, true)) {
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(this);
		// Get GCM registration id
		String regId = GCMRegistrar.getRegistrationId(this);

		Log.v(TAG, "Run GCMRegistrar.getRegistrationId(), regId=" + regId);

		// Check if regid already presents

		if (regId.equals("")) {

			// Register with GCM

			GCMRegistrar.register(this, Config.SENDER_ID);

			register();

		} else {

			// Device is already registered on GCM Server

			Log.v(TAG, "Already registered, try to unregister");

			register();
		}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasInternetConnectivity(this, true)) {
			// Fetching here rather than in onCreate refreshes the list each time the activity
			// returns to the foreground.
			getMessage();
		}
	}

	/**
	 * Posts token, device_id and type "2" on a worker thread. The progress dialog closes when the
	 * post returns.
	 */
	private void register() {
		final ProgressDialog dialog = ProgressDialog.show(this, null,
				"Please wait...");

		String regId = GCMRegistrar.getRegistrationId(this);

		Log.v(TAG, "Run GCMRegistrar.register(), SENDER_ID=" + Config.SENDER_ID
				+ "--- reg id==" + regId);

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("token", regId));
		nameValuePairs.add(new BasicNameValuePair("device_id", android_id));
		nameValuePairs.add(new BasicNameValuePair("type", "2"));

		// The post runs on a new thread because a network call on the main thread would block the
		// UI and be logged by the StrictMode policy.
		new Thread(new Runnable() {

			public void run() {
				ServerConnection.SendHttpPostRequest(MainActivity.this,
						ServerConnection.register_url, nameValuePairs);

				Log.v(TAG, "Run GCMRegistrar.getRegistrationId(), regId=" + regId);
				dialog.dismiss();
			}
		}).start();
	}

	private void getMessage() {
		final ProgressDialog dialog = ProgressDialog.show(this, null,
				"Please wait...");

		Thread thread = new Thread(new Runnable() {

			public void run() {

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The request sends no form fields. On a network failure ServerConnection returns
				// an empty string, so the JSON parse below throws and control goes to the catch.
				String res = ServerConnection.SendHttpPostRequest(
						MainActivity.this, ServerConnection.message_url,
						nameValuePairs);

				try {
					JSONObject json = new JSONObject(res);

					JSONArray data = json.getJSONArray("data");

					// An empty data array leaves the current list and adapter untouched; only the
					// dialog is dismissed.
					if (data.length() > 0) {
						// Entries are gathered in a local list so the shared list is only changed
						// on the UI thread and never seen half filled.
						final ArrayList<MessageList> fetched = new ArrayList<MessageList>();

						for (int i = 0; i < data.length(); i++) {
							JSONObject ob = data.getJSONObject(i);

							// getString throws when a key is missing, which drops the whole batch
							// through the catch.
							String msg = ob.getString("message");
							String date = ob.getString("date");
							String time = ob.getString("time");

							fetched.add(new MessageList(msg, date, time));

						}
						MainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								messagelist.clear();
								messagelist.addAll(fetched);

								// Only the first successful fetch creates the adapter. Later
								// fetches just notify it, because it already holds this same
								// static list.
								if (expListView.getAdapter() == null) {
									listAdapter = new ExpandableListAdapter(
											MainActivity.this, messagelist);

									// setting list adapter

									expListView.setAdapter(listAdapter);
								} else {
									listAdapter.notifyDataSetChanged();
								}
							}
						});
					}
					dialog.dismiss();

				} catch (Exception e) {
					dialog.dismiss();

					e.printStackTrace();
				}
			}

		});

		thread.start();
	}

	/**
	 * Returns true when the active network is connected, and not roaming unless allowRoaming is set.
	 * On false it also shows an alert.
	 */
	public boolean hasInternetConnectivity(Context context,
			boolean allowRoaming) {

		final ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo info = manager.getActiveNetworkInfo();

		// For example, a connected roaming network fails only when allowRoaming is false; both
		// callers pass true.
		final boolean hasConnection = info != null
				&& info.isConnected() && (allowRoaming || !info.isRoaming());
		if (!hasConnection) {

			// The alert is built on this activity, not the context argument, so it always appears
			// on this screen.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage("Connect to working internet");
			alert.setTitle("Internet Connection");

			alert.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Return to the Activity
						}
					});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
		return hasConnection;
	}

	protected void onPause() {
		super.onPause();

	}

}
