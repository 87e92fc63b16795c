/*
 * Checks the countryview built by both database helpers: one row per flag drawable. For
 * DatabaseHelper2, each row's name must map to a drawable and carry a city and a positive
 * population density.
 */
package eu.beltavel.globechallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelper2Test {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void buildsACountryviewRowWithCityAndDensityForEveryFlag() throws Exception {
		DatabaseHelper2 dh = new DatabaseHelper2(context);
		Cursor c = dh.getReadableDatabase().rawQuery("SELECT * FROM countryview", null);
		// every drawable is a flag but background, icon, right, wrong, the logos and the glass
		assertEquals(R.drawable.class.getFields().length - 14, c.getCount());
		while (c.moveToNext()) {
			String name = c.getString(c.getColumnIndex("country_name"));
			// The drawable name is the country name in lower case, with every run of non-letters
			// turned into one underscore, so "United States" gives united_states; getIdentifier
			// answers 0 when no such drawable exists.
			assertTrue(name, context.getResources().getIdentifier(
					name.toLowerCase().replaceAll("[^a-z]+", "_"), "drawable", context.getPackageName()) != 0);
			assertNotNull(name, c.getString(c.getColumnIndex("city_name")));
			assertTrue(name, c.getDouble(c.getColumnIndex("population_density")) > 0);
		}
		c.close();
		dh.close();
	}

	@Test
	public void theVersion3HelperBuildsItsViewToo() throws Exception {
		DatabaseHelper dh = new DatabaseHelper(context);
		// createDatabase runs before this helper is read, and the view must then hold the same
		// count of rows as DatabaseHelper2's.
		dh.createDatabase();
		Cursor c = dh.getReadableDatabase().rawQuery("SELECT city_name FROM countryview", null);
		assertEquals(R.drawable.class.getFields().length - 14, c.getCount());
		c.close();
		dh.close();
	}
}
