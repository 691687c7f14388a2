/*
 * Drives MainActivity under Robolectric against a local AlertsServer that answers from a fresh
 * temporary messages file in each test. A test writes that file, launches through Start.launch,
 * which returns only once no progress dialog is showing, and then reads the rows the list view has
 * laid out. Resuming the activity triggers a new fetch, so tests change the file or the server
 * between pause and resume. They then check what the list, the dialogs and the server's
 * registrations show afterwards.
 */
package com.lanbevel.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View.MeasureSpec;
import android.widget.ExpandableListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import alertsapi.AlertsServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Twenty-one no-break spaces followed by one plain space: the padding that the expected rows
	 * carry between the time part and the message text, as the row views render it.
	 */
	private static final String INDENT = "\u00a0".repeat(21) + " ";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Path messages;
	private AlertsServer server;

	@Before
	public void startServer() throws Exception {
		// A new empty file for each test, which the server reads again on every getmessage.php
		// request, so appending to it before a resume changes the next answer.
		messages = folder.newFile().toPath();
		server = new AlertsServer(messages);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void launcherOpensMessageScreen() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lanbevel.es");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity activity = Start.launch().get();
		assertTrue(activity.findViewById(R.id.messageList) instanceof ExpandableListView);
		assertTrue(activity.findViewById(R.id.messageList).isShown());
	}

	@Test
	public void registersTokenAndPostsTheSameOnNextStart() throws Exception {
		Start.launch();
		// Registrations are keyed by the device id that Start.launch sets, so this entry belongs
		// to the launched activity.
		Map<String, String> first = server.registrations.get(Start.ANDROID_ID);
		assertEquals("2", first.get("type"));
		assertFalse(first.get("token").isEmpty());
		// This is a second activity on the same device, and its progress dialog shows while it
		// posts again. Registrations are replaced per device_id, so an equal token afterwards
		// shows that the stored id was posted rather than a newly made one.
		Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Start.settle();
		assertEquals(first.get("token"), server.registrations.get(Start.ANDROID_ID).get("token"));
	}

	@Test
	public void listsEachMessageOnceAfterEveryResume() throws Exception {
		Files.write(messages, Arrays.asList("2026-12-14\t09:30\tOffice closed", "2026-12-15\t14:05\tNew hours"));
		ActivityController<MainActivity> controller = Start.launch();
		List<String> rows = new ArrayList<String>(Arrays.asList("2026-12-14 09:30: " + INDENT + "Office closed",
				"2026-12-15 14:05: " + INDENT + "New hours"));
		assertEquals(rows, shown(controller.get()));
		// Kept so that the last assertion can prove the resume refilled this adapter instead of
		// setting a new one.
		ExpandableListAdapter adapter = controller.get().listAdapter;
		Files.write(messages, Arrays.asList("2026-12-16\t08:00\tOpen again"), StandardOpenOption.APPEND);
		controller.pause().resume();
		// The fetch runs while the list is laid out again: it shows the old rows until notified.
		Thread.sleep(200);
		// A fresh layout rebinds the visible rows from the adapter, so the two old rows must still
		// be all it shows.
		layOut(controller.get().expListView);
		assertEquals(rows, shown(controller.get()));
		// Once the progress dialog has closed, the adapter has been notified: three rows, each
		// message once, with the first two not doubled.
		Start.settle();
		rows.add("2026-12-16 08:00: " + INDENT + "Open again");
		assertEquals(rows, shown(controller.get()));
		assertSame(adapter, controller.get().expListView.getExpandableListAdapter());
	}

	@Test
	public void onlyMessageOverFiftyCharactersHasChildRowWithFullText() throws Exception {
		// Fifty characters is the edge: a message of exactly 50 gets no child row and one of 51
		// gets one.
		String fifty = "x".repeat(50);
		String fiftyOne = "y".repeat(51);
		Files.write(messages, Arrays.asList("d\tt\t" + fifty, "d\tt\t" + fiftyOne));
		MainActivity activity = Start.launch().get();
		assertEquals(0, activity.listAdapter.getChildrenCount(0));
		assertEquals(1, activity.listAdapter.getChildrenCount(1));
		activity.expListView.expandGroup(1);
		Start.settle();
		// With group 1 expanded, the list positions are group 0, group 1 and its child, so index 2
		// is the child holding the full 51-character text.
		assertEquals(fiftyOne, Start.text(activity.expListView.getChildAt(2), R.id.txtmessage));
	}

	@Test
	public void tapOnGroupOrChildRowOpensPortal() throws Exception {
		// Sixty characters gives one child row, so after expanding, index 0 is the group row and
		// index 1 its child, and both taps must open the same page.
		Files.write(messages, Arrays.asList("d\tt\t" + "z".repeat(60)));
		MainActivity activity = Start.launch().get();
		activity.expListView.expandGroup(0);
		Start.settle();
		for (int i = 0; i < 2; i++) {
			activity.expListView.getChildAt(i).performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("http://portal.example/main.php", intent.getDataString());
		}
	}

	@Test
	public void offlineShowsAlertAndSendsNothing() throws Exception {
		Files.write(messages, Arrays.asList("d\tt\tmessage"));
		// A null active network makes the app treat the device as offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity activity = Start.launch().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Internet Connection", shadowOf(alert).getTitle());
		assertEquals("Connect to working internet", shadowOf(alert).getMessage());
		assertEquals("OK", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// There is no progress dialog, no registration reaches the server and no adapter is set,
		// because nothing was requested.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog);
		}
		assertTrue(server.registrations.isEmpty());
		assertNull(activity.listAdapter);
	}

	@Test
	public void failedRequestClosesDialogAndLeavesList() throws Exception {
		Files.write(messages, Arrays.asList("d\tt\tmessage"));
		ActivityController<MainActivity> controller = Start.launch();
		List<String> rows = shown(controller.get());
		assertEquals(1, rows.size());
		// With the server stopped, the fetch on the next resume fails to connect.
		server.stop();
		controller.pause().resume();
		Start.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		layOut(controller.get().expListView);
		assertEquals(rows, shown(controller.get()));
	}

	@Test
	public void emptyDataOrBodyWithoutDataLeavesList() throws Exception {
		ActivityController<MainActivity> controller = Start.launch();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// An empty messages file yields an empty data array, and no adapter is set for it.
		assertNull(controller.get().expListView.getExpandableListAdapter());
		Files.write(messages, Arrays.asList("d\tt\tmessage"));
		controller.pause().resume();
		Start.settle();
		List<String> rows = shown(controller.get());
		assertEquals(1, rows.size());
		// Without this context the server answers 404 with no JSON data, yet the dialog must still
		// close and the rows must stay.
		server.https.removeContext("/app/getmessage.php");
		controller.pause().resume();
		Start.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(rows, shown(controller.get()));
	}

	/** Lays the list out again at its size, as the next frame does. */
	private static void layOut(ExpandableListView list) {
		// forceLayout marks the list dirty, so measuring and laying it out at its unchanged bounds
		// rebuilds the row views from the adapter.
		list.forceLayout();
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	private static List<String> shown(MainActivity activity) {
		List<String> rows = new ArrayList<String>();
		// getChildCount counts only the row views laid out on screen, so rows outside the list's
		// bounds are not collected.
		for (int i = 0; i < activity.expListView.getChildCount(); i++) {
			rows.add(Start.row(activity.expListView.getChildAt(i)));
		}
		return rows;
	}
}
