/*
 * Robolectric tests of the main menu activity: each test gets a freshly set-up activity, clicks
 * its text items by view id and checks the activities they start, the item text colours, the
 * settings dialog and what that dialog writes to the activity's shared preferences. openSettings
 * clicks the settings item, runs the queued main-thread work so the dialog is showing, and then
 * fetches the latest dialog, which the dialog tests need before they can inspect or click it.
 */
package eu.beltavel.globechallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
	private ActivityController<MenuActivity> controller;
	private MenuActivity menu;

	@Before
	public void start() {
		// setup() drives the activity through create, start and resume, so its views exist before
		// any test looks them up.
		controller = Robolectric.buildActivity(MenuActivity.class).setup();
		menu = controller.get();
	}

	private TextView item(int id) {
		return (TextView) menu.findViewById(id);
	}

	private SharedPreferences settings() {
		// Mode 0 is MODE_PRIVATE; the same file name the activity uses lets the test read exactly
		// what the activity stored.
		return menu.getSharedPreferences(MenuActivity.PREFS_NAME, 0);
	}

	private AlertDialog openSettings() {
		item(R.id.settings).performClick();
		// Without idling the main looper, the dialog the click opens may not be shown yet when the
		// latest dialog is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void menuItemsOpenTheirScreensAndTurnYellowUntilReturn() {
		assertEquals("Version 1.0", item(R.id.version).getText().toString());
		item(R.id.startGame).performClick();
		// 0xFFFFFF00 is opaque yellow in ARGB.
		assertEquals(0xFFFFFF00, item(R.id.startGame).getCurrentTextColor());
		// getNextStartedActivity consumes the recorded intent, so the later call sees the
		// highscores intent rather than this one.
		assertEquals(GameActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		item(R.id.highscores).performClick();
		assertEquals(HighscoresTabActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// After a pause and resume, both clicked items are expected back in opaque white,
		// 0xFFFFFFFF.
		controller.pause().resume();
		assertEquals(0xFFFFFFFF, item(R.id.startGame).getCurrentTextColor());
		assertEquals(0xFFFFFFFF, item(R.id.highscores).getCurrentTextColor());
	}

	@Test
	public void rotationReloadsTheLayoutWithWorkingItems() {
		TextView before = item(R.id.settings);
		Configuration landscape = new Configuration(menu.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);

		// The activity object must survive the change while the settings view is a new one, so the
		// layout was reloaded in place and its click handlers still have to work.
		assertTrue(menu == controller.get());
		assertFalse(before == item(R.id.settings));
		assertTrue(openSettings().isShowing());
	}

	@Test
	public void settingsDialogShowsBothCheckboxesOnByDefault() {
		AlertDialog dialog = openSettings();
		assertEquals(2, dialog.getListView().getCount());
		assertEquals(menu.getString(R.string.animations), dialog.getListView().getItemAtPosition(0));
		assertEquals(menu.getString(R.string.metric), dialog.getListView().getItemAtPosition(1));
		assertTrue(dialog.getListView().isItemChecked(0));
		assertTrue(dialog.getListView().isItemChecked(1));
	}

	@Test
	public void okStoresOnlyTheToggledSettingUnderItsStringId() {
		AlertDialog dialog = openSettings();
		// Position 1 is the metric checkbox, so this click turns it from its default on state to
		// off.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Keys are the string resource ids written as decimal text, not the strings themselves;
		// the default of true means a false result proves the value was stored.
		assertFalse(settings().getBoolean(String.valueOf(R.string.metric), true));
		// The untouched animations entry must have no key at all, not a stored true.
		assertFalse(settings().contains(String.valueOf(R.string.animations)));
		assertEquals(0xFFFFFFFF, item(R.id.settings).getCurrentTextColor());
	}

	@Test
	public void cancelAndBackStoreNothingAndShowTheSavedValuesAgain() {
		AlertDialog dialog = openSettings();
		shadowOf(dialog).clickOnItem(0);
		// The negative button must discard the toggle, leaving the preferences file empty.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings().getAll().isEmpty());

		dialog = openSettings();
		// The reopened dialog must show the saved (default) value again, not the discarded toggle.
		assertTrue(dialog.getListView().isItemChecked(0));
		shadowOf(dialog).clickOnItem(0);
		// cancel() stands in for pressing back.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings().getAll().isEmpty());
		assertEquals(0xFFFFFFFF, item(R.id.settings).getCurrentTextColor());

		dialog = openSettings();
		// Confirming with nothing toggled must still store nothing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings().getAll().isEmpty());
	}
}
