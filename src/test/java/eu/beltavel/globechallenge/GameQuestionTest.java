/*
 * Builds each GameQuestion type over three hand-made balls. Checks which touches count as right
 * and when a question is answered. Also checks the texts taken from the string resources, and how
 * splitToLines and its start and end forms break text to a width.
 */
package eu.beltavel.globechallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameQuestionTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Areas rise Malta, Chile, Australia; Malta and Australia drive on the left, Chile on the
	 * right.
	 */
	private final Ball small = ball("Malta", 316d, "left");
	private final Ball middle = ball("Chile", 756102d, "right");
	private final Ball big = ball("Australia", 7692024d, "left");

	static Ball ball(String name, double area, String drives) {
		Map<String, Object> values = new TreeMap<String, Object>();
		values.put("country_name", name);
		values.put("area", area);
		values.put("drives", drives);
		// A ball holding only these three values, so no other field can be looked up on it.
		return new Ball(new Point(0, 0), 10, values);
	}

	private GameQuestion question(int type, String field, Object answer) {
		// Listed middle, small, big, so no question can pass by just following list order.
		List<Ball> balls = new ArrayList<Ball>(Arrays.asList(middle, small, big));
		return new GameQuestion(type, field, context, balls, answer);
	}

	private static String text(List<String> lines) {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line);
		}
		// Lines are joined with nothing between them, so the checks only hold if a split keeps the
		// spaces it breaks at.
		return sb.toString().trim();
	}

	private String start(GameQuestion q) {
		// Integer.MAX_VALUE as the width, so nothing wraps.
		return text(q.splitToLinesStart(Integer.MAX_VALUE, new Paint()));
	}

	private String end(GameQuestion q) {
		return text(q.splitToLinesEnd(Integer.MAX_VALUE, new Paint()));
	}

	@Test
	public void sortQuestionsTakeTheBallsInOrderAndEndWhenAllAreTaken() {
		GameQuestion asc = question(GameQuestion.ASCENDING_NUMBERS, "area", null);
		assertFalse(asc.isCorrect(middle));
		assertTrue(asc.isCorrect(small));
		assertFalse(asc.isCorrect(big));
		// A wrong touch does not lose the place in the order: after Malta, Chile is still the next
		// right one, and only Australia ends the question.
		assertTrue(asc.isCorrect(middle));
		assertFalse(asc.isAnswered());
		assertTrue(asc.isCorrect(big));
		assertTrue(asc.isAnswered());

		GameQuestion desc = question(GameQuestion.DESCENDING_NUMBERS, "area", null);
		// Descending wants Australia first, so Malta first is wrong.
		assertFalse(desc.isCorrect(small));
		assertTrue(desc.isCorrect(big));
		assertTrue(desc.isCorrect(middle));
		assertFalse(desc.isAnswered());
	}

	@Test
	public void extremeQuestionsEndWithTheOneRightBall() {
		GameQuestion smallest = question(GameQuestion.SMALLEST_NUMBER, "area", null);
		assertFalse(smallest.isCorrect(big));
		// A wrong answer leaves an extreme question open; the one right ball closes it at once.
		assertFalse(smallest.isAnswered());
		assertTrue(smallest.isCorrect(small));
		assertTrue(smallest.isAnswered());

		GameQuestion largest = question(GameQuestion.LARGEST_NUMBER, "area", null);
		assertFalse(largest.isCorrect(small));
		assertTrue(largest.isCorrect(big));
		assertTrue(largest.isAnswered());
	}

	@Test
	public void sameStringQuestionsWantEveryBallWithTheAnswer() {
		GameQuestion q = question(GameQuestion.SAME_STRING, "drives", "left");
		assertFalse(q.isCorrect(middle));
		assertTrue(q.isCorrect(big));
		// Every left-driving ball must be found before the question counts as answered.
		assertFalse(q.isAnswered());
		assertTrue(q.isCorrect(small));
		assertTrue(q.isAnswered());
		// Malta carries no capital, so it cannot match Valletta.
		assertFalse(question(GameQuestion.SAME_STRING, "capital", "Valletta").isCorrect(small));
	}

	@Test
	public void questionTextsComeFromTheStringResources() {
		GameQuestion asc = question(GameQuestion.ASCENDING_NUMBERS, "area", null);
		assertEquals("Sort the countries", start(asc));
		assertEquals("by area, smallest first", end(asc));
		// The whole question ends with a space.
		assertEquals("Sort from smallest to largest by area ", asc.getQuestion());

		GameQuestion desc = question(GameQuestion.DESCENDING_NUMBERS, "capital_latitude", null);
		assertEquals("from north to south by their capitals", end(desc));
		assertEquals("Sort from north to south (position of the capital) ", desc.getQuestion());

		GameQuestion lowest = question(GameQuestion.SMALLEST_NUMBER, "peak_elevation", null);
		assertEquals("Which country has the", start(lowest));
		assertEquals("lowest highest peak", end(lowest));
		assertEquals("Which country has the lowest highest peak? ", lowest.getQuestion());

		GameQuestion east = question(GameQuestion.LARGEST_NUMBER, "capital_longitude", null);
		assertEquals("easternmost capital", end(east));
		assertEquals("Which country lies most to the east (position of the capital) ", east.getQuestion());

		GameQuestion drives = question(GameQuestion.SAME_STRING, "drives", "left");
		assertEquals("Which countries drive on the", start(drives));
		assertEquals("left", end(drives));
		assertEquals("Which country drives on the left? ", drives.getQuestion());
		assertEquals("Valletta", end(question(GameQuestion.SAME_STRING, "capital", "Valletta")));
	}

	@Test
	public void linesBreakAtSpacesToFitTheWidth() {
		Paint paint = new Paint();
		GameQuestion q = question(GameQuestion.SAME_STRING, "capital", "Valletta");
		String start = start(q);
		// Just wider than "Which country", which forces breaks at spaces.
		int width = (int) paint.measureText("Which country") + 1;
		List<String> lines = q.splitToLinesStart(width, paint);
		assertTrue(lines.size() > 1);
		for (String line : lines) {
			assertTrue(line, paint.measureText(line) <= width);
		}
		assertEquals(start, text(lines));
	}

	@Test
	public void wordsWiderThanTheLineAreCutWhereTheyReachTheEdge() throws InterruptedException {
		final Paint paint = new Paint();
		final GameQuestion q = question(GameQuestion.SAME_STRING, "drives", "left");
		// One pixel narrower than "Which", so even the first word must be cut.
		final int width = (int) paint.measureText("Which") - 1;
		final List<List<String>> splits = new ArrayList<List<String>>();
		// On a thread of its own, so that a split that never ends fails the test instead of hanging it.
		Thread split = new Thread(() -> splits.addAll(Arrays.asList(q.splitToLinesStart(width, paint),
				q.splitToLinesEnd(width, paint), q.splitToLines(width, paint))));
		split.setDaemon(true);
		split.start();
		split.join(10000);
		assertFalse("still splitting", split.isAlive());
		// In the same order as the splits: start, end and the whole question.
		String[] texts = {start(q), end(q), q.getQuestion().trim()};
		for (int i = 0; i < texts.length; i++) {
			for (String line : splits.get(i)) {
				// Each cut piece must still fit the width.
				assertTrue(line, paint.measureText(line) <= width);
			}
			assertEquals(texts[i], text(splits.get(i)));
		}
	}
}
