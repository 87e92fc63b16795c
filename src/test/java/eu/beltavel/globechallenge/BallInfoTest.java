/*
 * Checks BallInfo text output against one ball whose values mix String name and capital, an
 * Integer population and a Double area. A null context works because only the coordinate fields
 * read it.
 */
package eu.beltavel.globechallenge;

import android.graphics.Point;

import java.util.Map;
import java.util.TreeMap;

import junit.framework.TestCase;

public class BallInfoTest extends TestCase {
	private Ball ball;

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		Map<String, Object> values = new TreeMap<String, Object>();
		values.put("country_name", "Cikánie");
		values.put("population", new Integer(3420421));
		values.put("area", new Double(12041d));
		values.put("capital", "Rómie");

		ball = new Ball(new Point(12, 21), 20, values);
	}

	public void testGetCenter() {
		// BallInfo copies the center when it is built, so the move has to come first.
		ball.setCenter(new Point(123, 456));

		BallInfo info = new BallInfo(ball, "capital", null , true);

		assertEquals(info.getCenter(), new Point(123, 456));
	}

	public void testGetName() {
		assertEquals("Cikánie", new BallInfo(ball, "capital", null, true).getName());
	}

	public void testGetInfo() {
		assertEquals("Rómie", new BallInfo(ball, "capital", null, true).getInfo());
		// 3420421 over 1e5 rounds to 34, and dividing by 10 gives 3.4. Area 12041 gives 12.0K,
		// shortened to 12K.
		assertEquals("3.4M", new BallInfo(ball, "population", null, true).getInfo());
		assertEquals("12K sq.km", new BallInfo(ball, "area", null, true).getInfo());
		// 12041 / 1.609344^2 = 4649.1 square miles
		assertEquals("4.6K sq.mi", new BallInfo(ball, "area", null, false).getInfo());
	}
}
