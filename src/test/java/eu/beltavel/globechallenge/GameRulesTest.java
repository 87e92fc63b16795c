/*
 * Each test builds its objects directly against the application context. The movement test places
 * balls by hand and steps the field once per move call. The animation test reads the drawn alpha
 * back from a one-pixel bitmap.
 */
package eu.beltavel.globechallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules under a round: comparing, formatting, placing and bouncing balls, and the result animation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Ball ball(String field, Object value) {
		Map<String, Object> values = new TreeMap<String, Object>();
		values.put("country_name", "Malta");
		values.put(field, value);
		return new Ball(new Point(0, 0), 20, values);
	}

	private static Ball at(GameField field, int x, int y, double xSpeed) {
		Ball b = ball("area", 1d);
		// The ball is added before its center is set, since addBall picks a place of its own that
		// would replace it.
		field.addBall(b);
		b.setCenter(new Point(x, y));
		b.setXSpeed(xSpeed);
		b.setYSpeed(0);
		return b;
	}

	@Test
	public void ballComparatorOrdersNumbersAndStringsEitherWayRound() {
		BallComparator area = new BallComparator("area");
		assertTrue(area.compare(ball("area", 2.5d), ball("area", 10d)) < 0);
		assertTrue(new BallComparator("population").compare(ball("population", 7), ball("population", -3)) > 0);
		BallComparator capital = new BallComparator("capital");
		assertEquals(0, capital.compare(ball("capital", "Rome"), ball("capital", "Rome")));
		assertTrue(capital.compare(ball("capital", "Rome"), ball("capital", "Oslo")) > 0);
		assertTrue(capital.compare(ball("capital", "Oslo"), ball("capital", "Rome")) < 0);
		assertTrue(area.compare(ball("area", 2.5d), ball("area", 3)) < 0);
		assertTrue(area.compare(ball("area", 3), ball("area", 2.5d)) > 0);
		Ball three = ball("area", 3), noArea = ball("capital", "Rome");
		// A ball without the field does not compare equal to one that has it, and swapping the two
		// flips the sign.
		assertTrue(area.compare(three, noArea) * area.compare(noArea, three) < 0);
	}

	@Test
	public void ballInfoShowsUnitsBySettingAndCoordinatesInDegrees() {
		assertEquals("8849m", new BallInfo(ball("peak_elevation", 8849), "peak_elevation", context, true).getInfo());
		// Imperial: 8849 m × 3.28084 is about 29032 ft.
		assertEquals("29032ft", new BallInfo(ball("peak_elevation", 8849), "peak_elevation", context, false).getInfo());
		Ball dense = ball("population_density", 100d);
		assertEquals("100/sq.km", new BallInfo(dense, "population_density", context, true).getInfo());
		// 100 per sq.km is about 259 per sq.mi, since a square mile is about 2.59 sq.km.
		assertEquals("259/sq.mi", new BallInfo(dense, "population_density", context, false).getInfo());
		assertEquals("2500M", new BallInfo(ball("population", 2500000000d), "population", context, true).getInfo());

		// A negative latitude is south; -14.5 is 14 degrees and 30 minutes, written with 0
		// seconds.
		assertEquals("14°30'0\"S", new BallInfo(ball("capital_latitude", -14.5d), "capital_latitude", context, true).getInfo());
		assertEquals("50°5'24\"N", new BallInfo(ball("capital_latitude", 50.088d), "capital_latitude", context, true).getInfo());
		assertEquals("77°2'24\"W", new BallInfo(ball("capital_longitude", -77.0364d), "capital_longitude", context, true).getInfo());
		assertEquals("121°30'0\"E", new BallInfo(ball("capital_longitude", 121.5d), "capital_longitude", context, true).getInfo());
	}

	@Test
	public void gameFieldPlacesBallsApartInsideWithTheirFlagUnderGlass() {
		GameField field = new GameField(new Point(0, 0), new Point(480, 800), context, 80);
		for (int i = 0; i < 5; i++) {
			field.addBall(new Ball(new Point(0, 0), 80, ball("area", 1d).getValues()));
		}
		assertEquals(5, field.getBallCount());
		for (Ball a : field.getBalls()) {
			Point c = a.getCenter();
			// Centers keep a radius from every edge: 80 to 400 across and 80 to 720 down.
			assertTrue(c.x >= 80 && c.x <= 400 && c.y >= 80 && c.y <= 720);
			for (Ball b : field.getBalls()) {
				assertTrue(a == b || !a.intersects(b));
			}
			Bitmap flag = a.getBitmap();
			// The flag is the ball's diameter wide, see-through in its corner, and opaque and not
			// white in the middle.
			assertEquals(160, flag.getWidth());
			assertEquals(0, Color.alpha(flag.getPixel(2, 2)));
			int middle = flag.getPixel(80, 80);
			assertEquals(255, Color.alpha(middle));
			assertNotEquals(Color.WHITE, middle);
		}

		Map<String, Object> unknown = new TreeMap<String, Object>();
		unknown.put("country_name", "Atlantis");
		field.addBall(new Ball(new Point(0, 0), 80, unknown));
		assertEquals(6, field.getBallCount());
		// An unknown country still gets a ball, only with no flag.
		assertNull(field.getBalls().get(5).getBitmap());

		GameField full = new GameField(new Point(0, 0), new Point(100, 100), context, 40);
		full.addBall(new Ball(new Point(0, 0), 40, unknown));
		full.addBall(new Ball(new Point(0, 0), 40, unknown));
		// A 100 by 100 field fits one ball of radius 40, so the second is not added.
		assertEquals(1, full.getBallCount());
	}

	@Test
	public void ballsBounceOffMarginsAndEachOtherUntilTheyFall() {
		GameField field = new GameField(new Point(0, 0), new Point(200, 200), context, 20);
		Ball right = at(field, 180, 100, 1);
		Ball left = at(field, 20, 100, -1);
		Ball one = at(field, 90, 170, 1);
		Ball other = at(field, 120, 170, -0.5);
		field.move();
		assertEquals(-1, right.getXSpeed(), 0);
		// At 180, a radius from the edge at 200, the speed turns to -1 and the move brings the
		// ball to 179.
		assertEquals(179, right.getCenter().x);
		assertEquals(1, left.getXSpeed(), 0);
		assertEquals(-0.5, one.getXSpeed(), 0);
		// Centers 30 apart are nearer than the 40 of two radii, so the two balls exchange x
		// speeds: 1 and -0.5 become -0.5 and 1.
		assertEquals(1, other.getXSpeed(), 0);
		GameField single = new GameField(new Point(0, 0), new Point(200, 200), context, 20);
		Ball alone = at(single, 180, 100, 1);
		single.move();
		assertEquals(-1, alone.getXSpeed(), 0);

		// Once falling, balls no longer bounce: 195 moves on to 205, past the edge, with y speed
		// still 0.
		field.makeFall();
		right.setCenter(new Point(195, 100));
		field.move();
		assertEquals(205, right.getCenter().x);
		assertEquals(0, right.getYSpeed(), 0);

		field.rotate(GameField.RIGHT);
		// Turning right maps (205, 100) to (100, 205); the square field keeps its 200 by 200
		// maximum.
		assertEquals(new Point(100, 205), right.getCenter());
		assertEquals(new Point(200, 200), field.getMax());
	}

	@Test
	public void resultAnimationFadesInThenOutAndRestartsOnlyWhenNotAppearing() {
		Bitmap red = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ResultAnimation animation = new ResultAnimation(red);
		// Alpha climbs by 20 per update from 0 to 240, holds for one update, then falls by 20.
		int[] expected = {0, 20, 40, 60, 80, 100, 120, 140, 160, 180, 200, 220, 240, 240, 220};
		for (int step = 0; step < expected.length; step++) {
			// Setting alpha back to 0 while the animation is fading in is ignored, so step 5 still
			// draws 100.
			if (step == 5) {
				animation.setAlpha(0);
			}
			assertEquals("step " + step, expected[step], drawnAlpha(animation), 1);
			animation.updateAlpha();
		}
		for (int step = expected.length; step < 26; step++) {
			assertFalse(animation.isFinished());
			animation.updateAlpha();
		}
		assertTrue(animation.isFinished());

		animation.setAlpha(0);
		assertFalse(animation.isFinished());
		animation.updateAlpha();
		// Once finished, setting alpha to 0 restarts it: one update later it draws at 20.
		assertEquals(20, drawnAlpha(animation), 1);
	}

	private static int drawnAlpha(ResultAnimation animation) {
		Bitmap target = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		animation.drawToPosition(new Canvas(target), new Point(0, 0));
		return Color.alpha(target.getPixel(0, 0));
	}
}
