/*
 * Drives GameActivity under Robolectric, with a BitmapSurfaceHolder in place of the device's
 * surface. start opens the screen, hands over the surface through the view's callbacks and waits
 * for the countdown. waitFor keeps the main looper running, so whatever the game thread posts
 * there takes effect. rightBall works out the answer on its own, and touch sends a single
 * ACTION_DOWN at a ball's center. Tests shift the thread's start time instead of waiting out the
 * clock.
 */
package eu.beltavel.globechallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {
	static final int WIDTH = 480, HEIGHT = 800;

	/** Runs the main looper until the game thread is in the state, as the device's UI thread would. */
	static void waitFor(GameView view, int state) throws InterruptedException {
		// The wait fails after thirty seconds, and the failure message shows the state reached by
		// then.
		long end = System.currentTimeMillis() + 30000;
		while (view.getThread().getThreadState() != state) {
			assertTrue("state " + view.getThread().getThreadState(), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle after the state is reached, so what the thread posted on getting there,
		// such as the progress dialog's dismissal, has run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The ball that answers the current question, found the way the rules of each type say. */
	static Ball rightBall(GameThread thread) {
		GameQuestion q = thread.getQuestion();
		List<Ball> balls = new ArrayList<Ball>(thread.getField().getBalls());
		if (q.getQuestionType() == GameQuestion.SAME_STRING) {
			// With unlimited width the end text comes back as one line, which for these questions
			// is the answer itself, such as "left" for the drives question.
			String answer = q.splitToLinesEnd(Integer.MAX_VALUE, new Paint()).get(0).trim();
			for (Ball b : balls) {
				if (answer.equals(String.valueOf(b.getValue(q.getField())))) {
					return b;
				}
			}
		}
		// Sort questions and extreme ones both want a ball at one end of the ascending order. With
		// areas 316, 756102 and 7692024, an ascending or smallest question wants 316 and the other
		// two types want 7692024. A same-string question whose answer no ball shows also ends up
		// here.
		Collections.sort(balls, new BallComparator(q.getField()));
		boolean first = q.getQuestionType() == GameQuestion.ASCENDING_NUMBERS
				|| q.getQuestionType() == GameQuestion.SMALLEST_NUMBER;
		return balls.get(first ? 0 : balls.size() - 1);
	}

	static void touch(GameView view, Ball b) {
		Point p = b.getCenter();
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
	}

	private ActivityController<GameActivity> game;
	private GameView view;
	private BitmapSurfaceHolder surface = new BitmapSurfaceHolder(WIDTH, HEIGHT);

	/** Opens the game screen and hands it a surface, as the device does once the window shows. */
	private GameThread start() throws InterruptedException {
		game = Robolectric.buildActivity(GameActivity.class).setup();
		view = (GameView) game.get().findViewById(R.id.gameview);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		view.surfaceCreated(surface);
		view.surfaceChanged(surface, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		waitFor(view, GameThread.STATE_COUNTDOWN);
		assertFalse(progress.isShowing());
		return view.getThread();
	}

	private SharedPreferences.Editor settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(MenuActivity.PREFS_NAME, 0).edit();
	}

	@Test
	public void aRoundFromCountdownToTheStoredScore() throws Exception {
		settings().putString("saved_name", "Ann").commit();
		GameThread thread = start();
		assertEquals(5, thread.getField().getBallCount());
		for (Ball b : thread.getField().getBalls()) {
			assertNotNull(b.getBitmap());
			for (String field : new String[] {"country_name", "capital", "currency", "drives", "peak_name",
					"city_name", "population", "peak_elevation", "area", "capital_longitude",
					"capital_latitude", "population_density"}) {
				assertNotNull(field, b.getValue(field));
			}
		}
		assertTrue(thread.getQuestion().splitToLinesStart(WIDTH, new Paint()).size() > 0);
		long countdown = System.currentTimeMillis();
		waitFor(view, GameThread.STATE_RUNNING);
		assertTrue(System.currentTimeMillis() - countdown > 3900);

		touch(view, rightBall(thread));
		assertEquals(10, thread.getPoints());
		assertEquals(1, thread.getInfos().size());

		// Moving the start back by the whole MAX_TIME makes the clock read as expired at once, so
		// the round ends without waiting.
		thread.setStartTime(thread.getStartTime() - GameThread.MAX_TIME * 1000);
		waitFor(view, GameThread.STATE_FINISHED);
		// join waits until the thread has really ended; idling then lets the main looper show the
		// result dialog.
		thread.join();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your result: 10 points",
				((TextView) dialog.findViewById(R.id.message)).getText().toString());
		EditText name = (EditText) dialog.findViewById(R.id.entered_name);
		assertEquals("Ann", name.getText().toString());
		name.setText("Bob");
		// Confirming saves the edited name, stores the score under it and finishes the activity,
		// all checked below.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(game.get().isFinishing());
		assertEquals("Bob", game.get().getSharedPreferences(MenuActivity.PREFS_NAME, 0).getString("saved_name", ""));
		Cursor c = new DatabaseHelper2(game.get()).getHighscores();
		assertTrue(c.moveToFirst());
		assertEquals("Bob", c.getString(0));
		assertEquals(10, c.getInt(1));
		c.close();
	}

	@Test
	public void anAnsweredQuestionLoadsANewFieldAndRaisesTheLevel() throws Exception {
		GameThread thread = start();
		thread.setState(GameThread.STATE_RUNNING);
		GameField first = thread.getField();
		// One second left, so the field loading that follows the answer outlasts the old clock.
		thread.setStartTime(System.currentTimeMillis() - (GameThread.MAX_TIME - 1) * 1000);
		// Touches right balls until the state leaves running, which happens once the question is
		// answered.
		while (thread.getThreadState() == GameThread.STATE_RUNNING) {
			touch(view, rightBall(thread));
		}
		assertEquals(0, first.getBallCount());
		// Loading outlasts the second that was left, and does not count against it: while the new
		// field comes in, whoever holds the surface never sees the game running on the old clock.
		Thread.sleep(1500);
		final boolean[] timeUp = {false};
		Thread drawing = new Thread(() -> {
			synchronized (surface) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				timeUp[0] = thread.getThreadState() == GameThread.STATE_RUNNING
						&& System.currentTimeMillis() - thread.getStartTime() >= GameThread.MAX_TIME * 1000;
			}
		});
		drawing.start();
		Thread.sleep(100);
		waitFor(view, GameThread.STATE_RUNNING);
		drawing.join();
		assertFalse(timeUp[0]);
		assertNotSame(first, thread.getField());
		assertEquals(5, thread.getField().getBallCount());
		assertEquals(1, thread.getLevel());
		assertEquals(0, thread.getInfos().size());
	}

	@Test
	public void fiveRightInARowGiveAMultiplierAndFiveSecondsUntilAWrongOne() throws Exception {
		// Setting keys are the string resource ids as text. Animations off keeps the balls still,
		// and metric off asks for imperial units.
		settings().putBoolean(String.valueOf(R.string.animations), false)
				.putBoolean(String.valueOf(R.string.metric), false).commit();
		GameThread thread = start();
		thread.setState(GameThread.STATE_RUNNING);
		List<Ball> balls = thread.getField().getBalls();
		List<Ball> sorted = new ArrayList<Ball>(balls);
		Collections.sort(sorted, new BallComparator("area"));
		// Of the five balls sorted by area, index 4 is the largest, the last one an ascending
		// question accepts.
		Ball largest = sorted.get(4);
		Point still = largest.getCenter();
		thread.setQuestion(new GameQuestion(GameQuestion.ASCENDING_NUMBERS, "area", game.get(), balls, null));
		// Four in a row already, so the next right touch is the fifth.
		thread.setCorrectInRow(4);
		long startTime = thread.getStartTime();

		touch(view, rightBall(thread));
		assertEquals(10, thread.getPoints());
		// The fifth right answer moves the start five seconds later, giving that much more time.
		assertEquals(startTime + 5000, thread.getStartTime());
		assertTrue(thread.getInfos().get(0).getInfo().endsWith(" sq.mi"));
		touch(view, rightBall(thread));
		// The sixth counts double: 10 plus 2 × 10.
		assertEquals(10 + 2 * 10, thread.getPoints());
		// Touching the largest while smaller ones are still on the field is wrong: no points, and
		// the row is broken.
		touch(view, largest);
		assertEquals(30, thread.getPoints());
		touch(view, rightBall(thread));
		assertEquals(40, thread.getPoints());
		// After the wrong touch a right one earns a plain 10 again and adds no time.
		assertEquals(startTime + 5000, thread.getStartTime());
		Thread.sleep(100);
		assertEquals(still, largest.getCenter());
	}

	@Test
	public void aSurfaceThatComesBackGoesOnInACopyWithScoreAndClock() throws Exception {
		GameThread thread = start();
		waitFor(view, GameThread.STATE_RUNNING);
		touch(view, rightBall(thread));
		waitFor(view, GameThread.STATE_RUNNING);
		// Twenty seconds come off the clock, to be found again in the copy.
		thread.setStartTime(thread.getStartTime() - 20000);
		Thread.sleep(50);

		GameQuestion longOne = new GameQuestion(GameQuestion.DESCENDING_NUMBERS, "capital_latitude", game.get(),
				thread.getField().getBalls(), null);
		// A new question is set just before the surface goes, so the copy must show its lines
		// rather than the old ones.
		thread.setQuestion(longOne);

		view.surfaceDestroyed(surface);
		assertFalse(thread.isAlive());
		view.surfaceCreated(surface);
		view.surfaceChanged(surface, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		GameThread copy = view.getThread();

		assertNotSame(thread, copy);
		assertTrue(copy.isAlive());
		assertEquals(GameThread.STATE_RUNNING, copy.getThreadState());
		assertSame(thread.getField(), copy.getField());
		assertEquals(10, copy.getPoints());
		// The copy keeps the moved start time: twenty seconds plus what had already passed leave
		// 38 to 40 seconds.
		long left = GameThread.MAX_TIME - (System.currentTimeMillis() - copy.getStartTime()) / 1000;
		assertTrue("seconds left " + left, left <= 40 && left >= 38);
		// The copy's end lines must be those of the new question, split with the copy's own answer
		// paint.
		assertEquals(longOne.splitToLinesEnd(WIDTH, (Paint) privateField(copy, "answerPaint")),
				privateField(copy, "questionLinesEnd"));
	}

	private static Object privateField(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
