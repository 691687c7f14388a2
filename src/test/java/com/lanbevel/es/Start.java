/*
 * Launches MainActivity under Robolectric with a fixed ANDROID_ID and waits for its requests to
 * finish, serving both MainActivityTest and the start() run. launch sets the device id before
 * setup because the activity reads it while starting. settle then idles the main looper until no
 * progress dialog is showing. start() serves a messages file through AlertsServer and prints each
 * group row with its child count, any dialog left showing and the kept registrations.
 */
package com.lanbevel.es;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import alertsapi.AlertsServer;

/**
 * The start: launches MainActivity under Robolectric as a device launches it, against the alerts
 * server stand-in serving the messages file named by -Dmessages (stubs/messages.tsv by default),
 * and prints what the screen shows. The README's start command runs it; the test command does not.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Fixed so that tests can look up this device's entry in server.registrations.
	 */
	static final String ANDROID_ID = "5f3a9c2e71d04b86";

	@Test
	public void start() throws Exception {
		AlertsServer server = new AlertsServer(
				Paths.get(System.getProperty("messages", "stubs/messages.tsv")).toRealPath());
		try {
			MainActivity activity = launch().get();
			// listAdapter stays null when nothing was listed, for example offline, and then no
			// rows are printed.
			for (int i = 0; activity.listAdapter != null && i < activity.listAdapter.getGroupCount(); i++) {
				// getGroupView is called with a null convertView, so a row is built for every
				// group and not only for those laid out on screen.
				System.out.println(row(activity.listAdapter.getGroupView(i, false, null, activity.expListView))
						+ " [" + activity.listAdapter.getChildrenCount(i) + " child rows]");
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				// ProgressDialog extends AlertDialog, so the cast holds for whichever dialog came
				// last.
				System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / "
						+ shadowOf((AlertDialog) dialog).getMessage());
			}
			System.out.println("Registrations kept by register.php: " + server.registrations);
		} finally {
			server.stop();
		}
	}

	/** Launches MainActivity on a device with an ANDROID_ID and waits for its requests. */
	static ActivityController<MainActivity> launch() throws InterruptedException {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, ANDROID_ID);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return controller;
	}

	/** Runs the main looper until every progress dialog has closed. */
	static void settle() throws InterruptedException {
		// Up to 1000 rounds with a 10 ms sleep each, about ten seconds, after which it returns
		// without error even if a dialog is still showing.
		for (int i = 0; i < 1000; i++) {
			// Runs the main-thread work posted so far, including results that background requests
			// posted back.
			shadowOf(Looper.getMainLooper()).idle();
			boolean open = false;
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				open |= dialog instanceof ProgressDialog && dialog.isShowing();
			}
			if (!open) {
				return;
			}
			Thread.sleep(10);
		}
	}

	/** A group row as the screen shows it: date, time and message. */
	static String row(View view) {
		// No separator is added between the time and the message, so any padding comes from the
		// views' own text.
		return text(view, R.id.txtdate) + " " + text(view, R.id.txttime) + text(view, R.id.txtmessage);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
