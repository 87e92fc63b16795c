/*
 * Checks the three highscore screens against a phone faked before each test with SIM country sk, a
 * device id and the phone-state permission. Local scores go in through DatabaseHelper2, as after a
 * game. The country and global tables read from a HighscoresServer started on port 80 and filled
 * through HttpHelper. waitUntil turns the main looper until the background result arrives, and
 * global opens the table screen and waits for either rows or an error dialog.
 */
package eu.beltavel.globechallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import highscores.HighscoresServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HighscoresTest {
	private static final String IMEI = "356938035643809";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void phone() {
		// What the device would tell: its SIM's country and its id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso("sk");
		shadowOf(tm).setDeviceId(IMEI);
	}

	/** Stores scores the way the game's name dialog does. */
	private void played(String name, int score) {
		DatabaseHelper2 dh = new DatabaseHelper2(app);
		dh.addScore(name, score);
		dh.close();
	}

	/** Runs the main looper until the activity's background task has handed on its result. */
	private static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Sleeps before each idle to give the background work time to post; fails after twenty
		// seconds.
		while (!done.call()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static TableLayout table(Activity a) {
		return (TableLayout) a.findViewById(R.id.higscores_table);
	}

	/**
	 * A row read as rank, name and score joined by spaces, the rank including its dot as the
	 * screen shows it.
	 */
	private static String row(View row) {
		return ((TextView) row.findViewById(R.id.no)).getText() + " " + ((TextView) row.findViewById(R.id.name)).getText()
				+ " " + ((TextView) row.findViewById(R.id.score)).getText();
	}

	private static int color(View row, int id) {
		return ((TextView) row.findViewById(id)).getCurrentTextColor();
	}

	private GlobalHighscoresActivity global(boolean country) throws Exception {
		Intent intent = new Intent(app, GlobalHighscoresActivity.class);
		if (country) {
			// Only the country table gets the extra; the global one goes without it.
			intent.putExtra("country", true);
		}
		final GlobalHighscoresActivity a = Robolectric.buildActivity(GlobalHighscoresActivity.class, intent).setup().get();
		// Either rows or an alert mean the background task is done, whether or not it reached the
		// server.
		waitUntil(() -> table(a).getChildCount() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
		return a;
	}

	/** Robolectric's own TabActivity shadow hands out a detached TabHost: this one lets the activity's own run. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	private static TextView indicator(TabHost host, String tag) {
		return (TextView) shadowOf(shadowOf(host).getSpecByTag(tag)).getIndicatorAsView();
	}

	@Test
	@Config(shadows = RealTabActivity.class)
	public void tabsForLocalCountryAndGlobalWithTheChosenOneInYellow() throws Exception {
		final HighscoresTabActivity tabs = Robolectric.setupActivity(HighscoresTabActivity.class);
		// The Global tab's spec is awaited before any tab is read.
		waitUntil(() -> shadowOf(tabs.getTabHost()).getSpecByTag("Global") != null);
		TabHost host = tabs.getTabHost();
		Intent local = shadowOf(shadowOf(host).getSpecByTag("Local")).getContentAsIntent();
		Intent country = shadowOf(shadowOf(host).getSpecByTag("Country")).getContentAsIntent();
		Intent global = shadowOf(shadowOf(host).getSpecByTag("Global")).getContentAsIntent();
		assertEquals(HighscoresActivity.class.getName(), local.getComponent().getClassName());
		assertEquals(GlobalHighscoresActivity.class.getName(), country.getComponent().getClassName());
		assertTrue(country.getBooleanExtra("country", false));
		assertEquals(GlobalHighscoresActivity.class.getName(), global.getComponent().getClassName());
		assertFalse(global.getBooleanExtra("country", false));

		assertEquals("Local", host.getCurrentTabTag());
		assertEquals(Color.YELLOW, indicator(host, "Local").getCurrentTextColor());
		// Index 2 is the Global tab; only the chosen tab's label turns yellow, the rest white.
		host.setCurrentTab(2);
		assertEquals(Color.YELLOW, indicator(host, "Global").getCurrentTextColor());
		assertEquals(Color.WHITE, indicator(host, "Local").getCurrentTextColor());
		assertEquals(Color.WHITE, indicator(host, "Country").getCurrentTextColor());
	}

	@Test
	public void localTableListsStoredScoresBestFirst() {
		played("Ann", 30);
		// Ann is stored first with less, yet Bob's 50 leads the table.
		played("Bob", 50);
		HighscoresActivity local = Robolectric.setupActivity(HighscoresActivity.class);
		assertEquals(2, table(local).getChildCount());
		assertEquals("1. Bob 50", row(table(local).getChildAt(0)));
		assertEquals("2. Ann 30", row(table(local).getChildAt(1)));
	}

	@Test
	public void countryAndGlobalTablesFromTheServerWithThePlayersRows() throws Exception {
		// Started before any data is sent, and stopped in finally even when an assertion fails.
		HighscoresServer server = HighscoresServer.start(80);
		try {
			HttpHelper phones = new HttpHelper("www.highscores.example", "cz");
			// The hash is the MD5 of name, score, country and id joined by ';' with PASS appended,
			// here "Jan;70;cz;111;" plus PASS.
			phones.insertHighscore("Jan", "70", "cz", "111", Util.MD5("Jan;70;cz;111;" + GlobalHighscoresActivity.PASS));
			phones.insertHighscore("Eva", "20", "sk", "222", Util.MD5("Eva;20;sk;222;" + GlobalHighscoresActivity.PASS));
			played("Bob", 30);
			// Bob plays twice locally; only his better 50 shows in the tables below.
			played("Bob", 50);

			GlobalHighscoresActivity global = global(false);
			TableLayout rows = table(global);
			assertEquals(3, rows.getChildCount());
			assertEquals("1. Jan 70", row(rows.getChildAt(0)));
			assertEquals("2. Bob 50", row(rows.getChildAt(1)));
			assertEquals("3. Eva 20", row(rows.getChildAt(2)));
			// The player's row is told apart by a yellow name, while the others stay white.
			assertEquals(Color.YELLOW, color(rows.getChildAt(1), R.id.name));
			assertEquals(Color.WHITE, color(rows.getChildAt(0), R.id.name));
			assertNotNull(((BitmapDrawable) ((ImageView) rows.getChildAt(0).findViewById(R.id.flag)).getDrawable()).getBitmap());
			assertEquals(View.VISIBLE, global.findViewById(R.id.player).getVisibility());
			// The player's own line below the table shows his rank, 2 of 3 here.
			assertEquals("2", ((TextView) global.findViewById(R.id.noPlayer)).getText().toString());
			assertEquals("Bob", ((TextView) global.findViewById(R.id.namePlayer)).getText().toString());
			assertEquals(Color.YELLOW, ((TextView) global.findViewById(R.id.scorePlayer)).getCurrentTextColor());
			assertNotNull(((ImageView) global.findViewById(R.id.flagPlayer)).getDrawable());

			// The country table keeps only the sk rows, the SIM's country, so Jan drops out and
			// Bob ranks 1.
			GlobalHighscoresActivity country = global(true);
			rows = table(country);
			assertEquals(2, rows.getChildCount());
			assertEquals("1. Bob 50", row(rows.getChildAt(0)));
			assertEquals("2. Eva 20", row(rows.getChildAt(1)));
			assertEquals("1", ((TextView) country.findViewById(R.id.noPlayer)).getText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aPhoneWithoutIdAndANameWithTheSeparatorStillGetTheTable() throws Exception {
		// The phone has no id in this test.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		HighscoresServer server = HighscoresServer.start(80);
		try {
			// A name holding the ';' that also separates the hashed fields must still come back
			// whole.
			new HttpHelper("www.highscores.example", "cz").insertHighscore("J;an", "70", "cz", "111",
					Util.MD5("J;an;70;cz;111;" + GlobalHighscoresActivity.PASS));
			played("Bob", 50);
			TableLayout rows = table(global(false));
			assertEquals(2, rows.getChildCount());
			assertEquals("1. J;an 70", row(rows.getChildAt(0)));
			assertEquals("2. Bob 50", row(rows.getChildAt(1)));
		} finally {
			server.stop();
		}
	}

	@Test
	public void unreachableServerOffersToTryAgain() throws Exception {
		// No server is started here, so the request fails.
		played("Bob", 50);
		GlobalHighscoresActivity global = global(false);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection failed. Try again?", shadowOf(retry).getMessage().toString());
		// The table stays empty while the retry dialog is shown.
		assertEquals(0, table(global).getChildCount());
	}
}
