/*
 * Runs one timed quiz round on a SurfaceHolder: it loads country records from DatabaseHelper2 into
 * a GameField of balls, asks a GameQuestion about one data field and scores taps on the balls. The
 * run loop polls state every 10 ms. In STATE_COUNTDOWN it draws the 3-2-1-GO fade and then
 * switches to STATE_RUNNING, while RUNNING and LOADING call update(), which checks the 60-second
 * clock, advances the result animation, moves the balls and redraws. touched() and the AsyncTask
 * callbacks share these fields with the loop, and several of them take the surfaceHolder lock
 * first. When a question is fully answered, the next field is built in the background with the
 * clock held still through delayStartTime, and copy() carries a round's score and remaining time
 * into a fresh thread.
 */
package eu.beltavel.globechallenge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class GameThread extends Thread {

	/**
	 * Of these, run() acts on RUNNING, COUNTDOWN, LOADING and FINISHED; in PAUSED the loop just
	 * sleeps without updating or drawing.
	 */
	public static final int STATE_RUNNING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_FINISHED = 3;
	public static final int STATE_COUNTDOWN = 4;
	public static final int STATE_LOADING = 5;

	/**
	 * Column names grouped by how createGameField reads them: strings with getString, ints with
	 * getInt, doubles parsed from their text with commas turned into dots, so "12,5" becomes 12.5;
	 * a column in none of the lists is skipped.
	 */
	public static final String[] stringFields = { "country_name", "capital", "currency", "drives", "peak_name", "city_name" };
	public static final String[] intFields = { "population", "flag_shift", "peak_elevation" };
	public static final String[] doubleFields = { "area", "capital_longitude", "capital_latitude", "population_density" };

	/**
	 * Round length in seconds; the timer shows MAX_TIME minus the whole seconds since startTime.
	 */
	public static final int MAX_TIME = 60;
	/**
	 * A correct answer earns (level + POINT_BASE) * multiplier, e.g. level 2 with multiplier 3
	 * gives 36 points.
	 */
	public static final int POINT_BASE = 10;

	/**
	 * Reset to 0 by a wrong answer; drives both the multiplier and the five-second time bonus.
	 */
	private int correctInRow = 0;
	private int points = 0;
	private int multiplier = 1;

	/**
	 * Wall-clock millis the round clock counts from; moving it later grants bonus time or hides
	 * loading time.
	 */
	private long startTime = 0;
	/**
	 * Whole seconds elapsed, refreshed only by update() while running, and read by copy().
	 */
	private long elapsedTime = 0;
	/**
	 * Moment loading began; while LOADING the timer shows the time frozen at this moment.
	 */
	private long delayStartTime;
	/** Drawing results */
	private ResultAnimation resultAnimation;

	private SurfaceHolder surfaceHolder;
	private Context context;
	private int state;
	private List<BallInfo> infos;
	private Resources res;

	/** Drawable elements */
	private Drawable backgroundGradient;
	private Bitmap right, wrong;

	/** Paints */
	private Paint whitePaint, whitePaintRight, questionPaint, infoPaint;
	private Paint answerPaint, questionStrokePaint, redPaint, bonusPaint;
	private Paint countDownPaint;

	private int width = 0, height = 0;

	/**
	 * nextField holds a pregenerated field that initBalls() takes over instead of querying the
	 * database again.
	 */
	private GameField field = null, nextField;

	/**
	 * Ball diameter in pixels, one sixth of the shorter surface side; every text size is scaled
	 * from it.
	 */
	private int diameter;

	private boolean started = false;
	/**
	 * While true, taps are ignored and balls stop moving.
	 */
	private boolean locked = false;
	/**
	 * Both flags come from shared preferences; metric is passed to each BallInfo.
	 */
	private boolean animations = true;
	private boolean metric = true;

	private Handler handler;

	private ResultAnimation rightAnimation;
	private ResultAnimation wrongAnimation;

	private long countDownStartTime = 0;

	private GameQuestion question;

	/**
	 * Question text split into lines for the current width: start lines use questionPaint and end
	 * lines are drawn below them in answerPaint.
	 */
	private List<String> questionLinesStart;
	private List<String> questionLinesEnd;

	private DatabaseHelper2 mDbHelper;

	private Cursor cursor;
	private List<String> columnNames;

	/**
	 * Number of fully answered questions; raises points per answer and unlocks fields through
	 * fieldLevels.
	 */
	private int level = 0;

	/**
	 * Field name mapped to the lowest level at which generateQuestion() may ask about it, read
	 * from fields.csv.
	 */
	public Map<String, Integer> fieldLevels;

	/**
	 * Starts paused; the preference keys are the decimal text of the resource ids, so they must
	 * match however the settings were saved.
	 */
	public GameThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
		this.surfaceHolder = surfaceHolder;
		this.context = context;
		this.handler = handler;
		state = STATE_PAUSED;
		SharedPreferences settings = context.getSharedPreferences(MenuActivity.PREFS_NAME, 0);
		animations = settings.getBoolean(String.valueOf(R.string.animations), true);
		metric = settings.getBoolean(String.valueOf(R.string.metric), true);
		initFieldLevels();
		initResources();
	}

	/**
	 * Each asset line "name;level" is split on ';' and stored as name to level. A missing asset, a
	 * line without a second part or a non-numeric level ends reading there, keeping the entries
	 * read so far.
	 */
	private void initFieldLevels() {
		fieldLevels = new TreeMap<String, Integer>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("fields.csv")));
			while (reader.ready()) {
				String[] line = reader.readLine().split(";");
				fieldLevels.put(line[0], Integer.valueOf(line[1]));
			}
			reader.close();
		} catch (Exception e) {
		}
	}

	public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
	}

	/**
	 * Loads drawables and fonts; most text sizes set here are placeholders that updatePaints()
	 * replaces once diameter is known.
	 */
	private void initResources() {
		res = context.getResources();
		backgroundGradient = res.getDrawable(R.drawable.background);
		right = BitmapFactory.decodeResource(res, R.drawable.right);
		wrong = BitmapFactory.decodeResource(res, R.drawable.wrong);
		rightAnimation = new ResultAnimation(right);
		wrongAnimation = new ResultAnimation(wrong);
		whitePaint = new Paint();
		Typeface t = Typeface.createFromAsset(context.getAssets(), "Ubuntu-BI.ttf");
		whitePaint.setTypeface(t);
		whitePaint.setTextSize(60);
		whitePaint.setTextScaleX(1.1f);
		whitePaint.setColor(Color.WHITE);
		whitePaint.setAntiAlias(true);
		// Copies whitePaint's settings as they are now, so later resizing by updatePaints() does
		// not reach this paint.
		whitePaintRight = new Paint(whitePaint);
		whitePaintRight.setTextAlign(Align.LEFT);
		questionPaint = new Paint();
		t = Typeface.createFromAsset(context.getAssets(), "Ubuntu-R.ttf");
		questionPaint.setTypeface(t);
		questionPaint.setTextSize(40);
		questionPaint.setTextScaleX(.8f);
		questionPaint.setTextAlign(Align.CENTER);
		questionPaint.setColor(Color.WHITE);
		questionPaint.setAntiAlias(true);
		answerPaint = new Paint();
		answerPaint.setTypeface(Typeface.DEFAULT_BOLD);
		answerPaint.setTextSize(40);
		answerPaint.setTextAlign(Align.CENTER);
		answerPaint.setColor(Color.YELLOW);
		answerPaint.setAntiAlias(true);
		questionStrokePaint = new Paint();
		questionStrokePaint.setColor(Color.DKGRAY);
		questionStrokePaint.setTypeface(t);
		questionStrokePaint.setTextSize(40);
		questionStrokePaint.setTextScaleX(.8f);
		questionStrokePaint.setStyle(Paint.Style.STROKE);
		questionStrokePaint.setTextAlign(Align.CENTER);
		questionStrokePaint.setStrokeWidth(4);
		questionStrokePaint.setAntiAlias(true);
		infoPaint = new Paint();
		t = Typeface.createFromAsset(context.getAssets(), "Ubuntu-R.ttf");
		infoPaint.setTypeface(t);
		infoPaint.setTextSize(30);
		infoPaint.setTextScaleX(.8f);
		infoPaint.setColor(Color.WHITE);
		infoPaint.setAntiAlias(true);
		bonusPaint = new Paint();
		bonusPaint.setTypeface(Typeface.DEFAULT_BOLD);
		bonusPaint.setTextSize(30);
		bonusPaint.setColor(Color.YELLOW);
		bonusPaint.setAntiAlias(true);
		redPaint = new Paint();
		redPaint.setColor(Color.RED);
		countDownPaint = new Paint();
		countDownPaint.setColor(Color.WHITE);
		countDownPaint.setTextSize(60);
		countDownPaint.setShadowLayer(3, 0, 0, Color.WHITE);
		countDownPaint.setAntiAlias(true);

	}

	/**
	 * A new helper is made on each call, replacing any earlier one.
	 */
	private void initDatabase() {
		mDbHelper = new DatabaseHelper2(context);
	}

	/**
	 * Scales text to the ball size, e.g. diameter 120 gives score text 96, bonus 48, question
	 * 63.6, answer 72, info 42 and countdown 240.
	 */
	private void updatePaints() {
		whitePaint.setTextSize(0.8f * diameter);
		whitePaint.setShadowLayer(diameter * 0.1f, 0, 0, Color.BLACK);
		bonusPaint.setTextSize(0.4f * diameter);
		bonusPaint.setShadowLayer(diameter * 0.05f, 0, 0, Color.BLACK);
		questionPaint.setTextSize(0.53f * diameter);
		questionPaint.setShadowLayer(diameter * .1f, 0, 0, Color.BLACK);
		answerPaint.setTextSize(0.6f * diameter);
		answerPaint.setShadowLayer(diameter * .1f, 0, 0, Color.BLACK);
		questionStrokePaint.setTextSize(0.53f * diameter);
		infoPaint.setTextSize(0.35f * diameter);
		countDownPaint.setTextSize(2.0f * diameter);
		countDownPaint.setShadowLayer(diameter * .1f, 0, 0, Color.WHITE);
	}

	/**
	 * Builds one Ball per cursor row, each holding a map of its typed column values, then closes
	 * the cursor and the helper.
	 */
	private GameField createGameField() {
		GameField result = new GameField(new Point(0, 0), new Point(width, height), context, diameter);
		/** Generating list of balls */

		if (mDbHelper == null) {
			initDatabase();
		}

		cursor = mDbHelper.getCountries();
		cursor.moveToFirst();
		columnNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		columnNames.remove("_id");

		List<String> stringColumnNames = Arrays.asList(stringFields);
		List<String> intColumnNames = Arrays.asList(intFields);
		List<String> doubleColumnNames = Arrays.asList(doubleFields);

		while (!cursor.isAfterLast()) {
			// Column names are read again for each row, dropping the row id so it never becomes a
			// ball value.
			columnNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
			columnNames.remove("_id");
			Map<String, Object> values = new TreeMap<String, Object>();
			for (String columnName : columnNames) {
				if (stringColumnNames.contains(columnName)) {
					values.put(columnName, getStringFromCursor(cursor, columnName));
				}
				if (intColumnNames.contains(columnName)) {
					values.put(columnName, getIntFromCursor(cursor, columnName));
				}
				if (doubleColumnNames.contains(columnName)) {
					Double d = Double.parseDouble(getStringFromCursor(cursor, columnName).replaceAll(",", "."));
					values.put(columnName, d);
				}

			}
			Ball b = new Ball(new Point(0, 0), diameter, values);
			result.addBall(b);

			cursor.moveToNext();
		}
		cursor.close();
		// A failure while closing the helper is only logged; the built field is still returned.
		try {
			mDbHelper.close();
		} catch (Exception e) {
			Log.w(context.getPackageName(), e);
		}
		return result;
	}

	/**
	 * Either builds a fresh field or adopts nextField, then picks a question and splits its text;
	 * diameter and paint sizes are set only on the fresh path.
	 */
	private void initBalls() {
		infos = new ArrayList<BallInfo>();
		if (nextField == null) {

			initDatabase();

			// E.g. a 720 x 1280 surface gives a diameter of 120.
			diameter = Math.min(width, height) / 6;
			updatePaints();
			field = createGameField();
			Log.w("KKKEKOEKEOEKO", "Created new");
		} else {
			field = nextField;
			nextField = null;
			Log.w("KKKEKOEKEOEKO", "Using pregenerated");
		}

		question = generateQuestion();
		initQuestionText();
	}

	public void setSurfaceSize(int width, int height) {
		synchronized (surfaceHolder) {
			this.width = width;
			this.height = height;
			// First sizing: the field is built off the UI thread. The handler is told to show the
			// progress dialog before loading and to hide it once the field is ready.
			if (field == null) {
				AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

					@Override
					protected void onPreExecute() {
						Message msg = new Message();
						msg.arg1 = GameView.SHOW_PROGRESS_DIALOG;
						handler.sendMessage(msg);

					}

					@Override
					protected String doInBackground(String... params) {
						Log.w("BALLLS", "init start");
						// Runs on a background thread, so the field and question are ready before
						// onPostExecute starts the countdown.
						initBalls();

						Log.w("BALLLS", "init end");

						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						Message msg = new Message();
						msg.arg1 = GameView.HIDE_PROGRESS_DIALOG;
						handler.sendMessage(msg);
						// Entering COUNTDOWN stamps countDownStartTime, which starts the 3-2-1-GO
						// sequence in run().
						setState(STATE_COUNTDOWN);
					}

				};
				task.execute();
			}
			else if (field.getMax().x == height && field.getMax().y == width) {
				// Surface was rotated, rotate the field accordingly
				field.rotate(GameField.RIGHT);
				initQuestionText();
			}
			// While the field is still loading, this draws only the background.
			doDraw();

		}
	}

	/**
	 * The column index is looked up by name on each call.
	 */
	private String getStringFromCursor(Cursor cursor, String colName) {
		return cursor.getString(cursor.getColumnIndex(colName));
	}

	private int getIntFromCursor(Cursor cursor, String colName) {
		return cursor.getInt(cursor.getColumnIndex(colName));
	}

	private double getDoubleFromCursor(Cursor c, String valueName) {
		return c.getDouble(c.getColumnIndex(valueName));
	}

	/**
	 * Draws back to front: background, answer labels, balls, timer and score, question, result
	 * icon, then the countdown. The canvas is locked before the surfaceHolder monitor is taken.
	 */
	private void doDraw() {
		Canvas canvas = surfaceHolder.lockCanvas();
		synchronized (surfaceHolder) {

			backgroundGradient.setBounds(canvas.getClipBounds());
			backgroundGradient.draw(canvas);
			String temp;
			if (field != null) {

				// Labels are drawn before the balls, so a ball moving over its label hides it.
				for (BallInfo bi : infos) {
					canvas.drawText(bi.getName(), bi.getCenter().x - diameter, bi.getCenter().y, infoPaint);
					canvas.drawText(bi.getInfo(), bi.getCenter().x - diameter, bi.getCenter().y + infoPaint.getTextSize(), infoPaint);
				}

				int id = 0;
				for (Ball b : field.getBalls()) {
					try {
						Bitmap tempBitmap = b.getBitmap();
						canvas.drawBitmap(tempBitmap, b.getCenter().x - diameter, b.getCenter().y - diameter, null);
					}

					catch (Exception e) {
						// When a ball's bitmap fails, a red line names the country in lowercase
						// with runs of non-letters turned into underscores, e.g. "Costa Rica"
						// becomes "costa_rica", followed by the error message.
						canvas.drawText(b.getValue("country_name").toString().toLowerCase().replaceAll("[^a-z]+", "_") + ";" + id + ";" + e.getLocalizedMessage(), 10, 30, redPaint);
					}
				}
				// Integer division drops partial seconds: 12 500 ms elapsed shows 60 - 12 = 48.
				temp = String.valueOf(MAX_TIME - (Calendar.getInstance().getTimeInMillis() - startTime) / 1000);
				if (state == STATE_LOADING) {
					temp = String.valueOf(MAX_TIME - (delayStartTime - startTime) / 1000);
				}
				if (state == STATE_COUNTDOWN) {
					temp = String.valueOf(MAX_TIME);
				}
				if (state == STATE_RUNNING || state == STATE_LOADING || state == STATE_COUNTDOWN) {
					// The timer is right-aligned by subtracting its measured width; the margin is
					// diameter / 7 in integer math, e.g. 120 / 7 = 17 pixels.
					canvas.drawText(temp, width - diameter / 7 - whitePaint.measureText(temp), height - diameter / 7, whitePaint);
					canvas.drawText(String.valueOf(points), (diameter) / 7, height - diameter / 7, whitePaint);
					if (multiplier > 1) {
						canvas.drawText("Multiplier x" + multiplier, (diameter) / 7, height - diameter / 7 - whitePaint.getTextSize(), bonusPaint);
					}
				}

				// j counts the start lines so the answer lines begin below them: two start lines
				// at size 63.6 sit at 63.6 and 127.2, and the first answer line at 127.2 + 72 =
				// 199.2.
				int j = 0;
				for (int i = 0; i < questionLinesStart.size(); i++) {
					canvas.drawText(questionLinesStart.get(i), width / 2, questionPaint.getTextSize() * (j + 1), questionPaint);
					j++;

				}
				for (int i = 0; i < questionLinesEnd.size(); i++) {
					canvas.drawText(questionLinesEnd.get(i), width / 2, questionPaint.getTextSize() * j + answerPaint.getTextSize() * (i + 1), answerPaint);
				}

				if (resultAnimation != null) {
					resultAnimation.drawToPosition(canvas, new Point(width / 2, height / 2));
				}
				if (state == STATE_COUNTDOWN) {
					long now = Calendar.getInstance().getTimeInMillis();
					long difference = now - countDownStartTime;
					String number = "";
					double alpha = 255;

					// Each countdown step fades in during its own second
					if (difference < 1000) {
						number = "3";
						alpha = alpha * (difference / 1000d);
					} else if (difference < 2000) {
						number = "2";
						alpha = alpha * ((difference - 1000) / 1000d);
					} else if (difference < 3000) {
						number = "1";
						alpha = alpha * ((difference - 2000) / 1000d);
					} else if (difference < 4000) {
						number = "GO";
						alpha = alpha * ((difference - 3000) / 1000d);
					}

					// Tripling makes each step reach full opacity after a third of its second,
					// then it is held at 255; e.g. 1200 ms gives 0.2 * 255 * 3 = 153. After 4000
					// ms the text is empty.
					alpha = alpha * 3;
					if (alpha > 256 * 3) {
						alpha = 256 * 4 - alpha;
					}
					if (alpha > 255)
						alpha = 255;

					countDownPaint.setAlpha((int) alpha);
					countDownPaint.setShadowLayer(diameter * .1f, 0, 0, Color.argb((int) alpha, 0, 0, 0));
					// Centred horizontally by measured width; the baseline is lowered by half the
					// text size so the text sits near the middle.
					canvas.drawText(number, (width - countDownPaint.measureText(number)) / 2, (height + countDownPaint.getTextSize()) / 2, countDownPaint);
				}

			}

		}
		surfaceHolder.unlockCanvasAndPost(canvas);
	}

	/**
	 * Depends on width and on the answer and question paint sizes, so it must run after
	 * updatePaints() and whenever the question or width change.
	 */
	private void initQuestionText() {
		questionLinesStart = question.splitToLinesStart(width, questionPaint);
		questionLinesEnd = question.splitToLinesEnd(width, answerPaint);
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * startTime is set only if still 0, so a clock handed over by copy() is kept. Any exception,
	 * such as an interrupt during sleep, ends the loop without notice, as does STATE_FINISHED.
	 */
	public void run() {
		started = true;
		try {
			if (startTime == 0) {
				startTime = Calendar.getInstance().getTimeInMillis();
			}
			while (true) {
				if (state == STATE_RUNNING) {
					update();
				}
				if (state == STATE_COUNTDOWN) {
					doDraw();
					// After 4000 ms, the length of the 3-2-1-GO sequence, the round starts and the
					// clock restarts.
					if (Calendar.getInstance().getTimeInMillis() - countDownStartTime > 4000)
						setState(STATE_RUNNING);

				}
				if (state == STATE_LOADING) {
					update();
				}
				if (state == STATE_FINISHED) {
					break;
				}
				sleep(10);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Leaving COUNTDOWN for RUNNING restarts the clock so the countdown is not charged; entering
	 * COUNTDOWN stamps its start; other states are only stored.
	 */
	public void setState(int state) {
		int oldState = this.state;
		this.state = state;
		switch (state) {
		case STATE_RUNNING: {
			if (oldState == STATE_COUNTDOWN) {
				startTime = Calendar.getInstance().getTimeInMillis();
			}
			break;
		}
		case STATE_COUNTDOWN: {
			countDownStartTime = Calendar.getInstance().getTimeInMillis();
			break;
		}
		}
	}

	/**
	 * Passes the final points in arg2 and the saved player name, or an empty string, in obj to the
	 * UI handler.
	 */
	private void showScoreDialog() {
		synchronized (surfaceHolder) {
			Message message = new Message();
			message.arg1 = GameView.SHOW_SCORE;
			message.arg2 = points;
			String savedName = context.getSharedPreferences(MenuActivity.PREFS_NAME, 0).getString("saved_name", "");
			message.obj = savedName;
			handler.sendMessage(message);
		}
	}

	/**
	 * Once no time remains, the round finishes and the score dialog is requested before drawing,
	 * so the last frame is not redrawn.
	 */
	private void update() {
		synchronized (surfaceHolder) {
			if (state == STATE_RUNNING) {
				elapsedTime = (Calendar.getInstance().getTimeInMillis() - startTime) / 1000;
				if (MAX_TIME - ((Calendar.getInstance().getTimeInMillis() - startTime) / 1000) <= 0) {
					setState(STATE_FINISHED);
					showScoreDialog();
					return;
				}
			}
			if (resultAnimation != null) {
				resultAnimation.updateAlpha();
				if (resultAnimation.isFinished())
					resultAnimation = null;
			}
			// With animations off the balls stay still but the frame is still redrawn.
			if (!locked && animations) {
				field.move();
			}
			doDraw();
		}
	}

	/**
	 * Only the first ball containing the rounded touch point is judged, then the loop stops.
	 */
	public void touched(MotionEvent e) {
		if (state != STATE_RUNNING)
			return;
		synchronized (surfaceHolder) {
			if (locked)
				return;

			int x = Math.round(e.getX());
			int y = Math.round(e.getY());
			Point p = new Point(x, y);
			Ball b;

			for (Iterator<Ball> iterator = field.getBalls().iterator(); iterator.hasNext();) {
				b = iterator.next();
				if (b.isInside(p)) {
					if (question.isCorrect(b)) {
						correctInRow++;
						points += (level + POINT_BASE) * multiplier;

						// Every fifth correct answer in a row adds time
						if (correctInRow % 5 == 0 && correctInRow > 0) {
							startTime = startTime + 5000;
						}
						
						// Multiplier is one plus each full five in a row: 4 in a row keeps 1, 5
						// gives 2, 10 and 14 give 3; a wrong answer sets it back to 1.
						int temp = correctInRow / 5;
						if (temp > 0) multiplier = temp+1;
						

						// A label with the ball's value for the asked field is kept and drawn at
						// the ball's position until the field is replaced.
						infos.add(new BallInfo(b, question.getField(), context, metric));
						// The same animation object is reused, so its alpha is reset to restart
						// the fade.
						rightAnimation.setAlpha(0);
						resultAnimation = rightAnimation;
					} else {
						correctInRow = 0;
						multiplier = 1;
						wrongAnimation.setAlpha(0);
						resultAnimation = wrongAnimation;
					}
					// Once the question is fully answered, the current balls are cleared and the
					// next field is built in the background.
					if (question.isAnswered()) {
						try {
							nextField = null;
							field.clearBalls();
							AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

								private GameField loadedField;

								@Override
								protected void onPreExecute() {
									// LOADING keeps update() running but freezes the shown time at
									// delayStartTime.
									setState(STATE_LOADING);
									delayStartTime = Calendar.getInstance().getTimeInMillis();
								}

								@Override
								protected String doInBackground(String... params) {

									// Runs off the UI thread; the database work here does not
									// block drawing.
									loadedField = createGameField();

									return null;
								}

								@Override
								protected void onPostExecute(String result) {
									// nextField is filled first so initBalls() below adopts it
									// instead of building another field. E.g. loading that took
									// 1500 ms moves startTime 1500 ms later.
									nextField = loadedField;
									synchronized (surfaceHolder) {
										// Loading time does not count against the player: the clock is
										// shifted before the game thread sees it running again.
										startTime = startTime + Calendar.getInstance().getTimeInMillis() - delayStartTime;
										setState(STATE_RUNNING);
									}
									initDatabase();
									// initBalls() picks a question at the old level; after level
									// rises it is replaced, so fields unlocked at the new level
									// can be asked.
									initBalls();
									level++;
									question = generateQuestion();
									initQuestionText();
									locked = false;
								}

							};
							task.execute();

						} catch (Exception ex) {

						}
					}

					// Called at once so the score and result icon appear without waiting for the
					// next loop pass; the monitor is re-entrant, so the nested lock is allowed.
					update();
					break;
				}
			}
		}
	}

	/**
	 * Field choice loops: a numeric field is accepted at once, while a string field is accepted
	 * only if some current ball has a non-empty value for it. String fields give SAME_STRING;
	 * numeric ones give a random other type.
	 */
	private GameQuestion generateQuestion() {
		synchronized (surfaceHolder) {

			Random r = new Random();

			String answer = null;
			String fieldName = "";
			boolean containsData = false;

			List<String> stringAnswers = new ArrayList<String>();

			List<String> colNames = new ArrayList<String>(Arrays.asList(stringFields));
			colNames.addAll(Arrays.asList(intFields));
			colNames.addAll(Arrays.asList(doubleFields));
			colNames.remove("flag_shift");

			// Skip fields that are not unlocked at the current level
			for (String col : fieldLevels.keySet()) {
				// E.g. a fields.csv line "peak_name;3" keeps peak_name out while level is below 3.
				if (colNames.contains(col) && fieldLevels.get(col) > level) {
					colNames.remove((col));
				}
			}

			while (!containsData) {
				fieldName = colNames.get(r.nextInt(colNames.size()));

				if (Arrays.asList(stringFields).contains(fieldName)) {
					for (Ball b : field.getBalls()) {
						if (b.getValue(fieldName) != null) {
							if (b.getValue(fieldName).toString().length() > 0) {
								containsData = true;
								// Only the field that ends the loop adds values here, because a
								// field adds one only when it has data.
								stringAnswers.add((String) b.getValue(fieldName));
							}
						}
					}
				} else
					containsData = true;
			}

			int questionType;

			if (Arrays.asList(stringFields).contains(fieldName)) {
				// The answer is drawn from values actually present on the current balls, so at
				// least one ball matches.
				answer = stringAnswers.get(r.nextInt(stringAnswers.size()));
				// SAME_STRING is the only type with a string answer. Numeric fields pick from the
				// other types.
				questionType = GameQuestion.SAME_STRING;
			} else {
				List<Integer> numTypes = new ArrayList<Integer>(Arrays.asList(GameQuestion.getQuestionTypes()));
				numTypes.remove(Integer.valueOf(GameQuestion.SAME_STRING));

				questionType = numTypes.get(r.nextInt(numTypes.size()));
			}

			GameQuestion question;
			if (!fieldName.equals(""))
				question = new GameQuestion(questionType, fieldName, context, field.getBalls(), answer);
			else
				question = null;
			return question;

		}
	}

	/**
	 * Picks the type first and then a field for it, ignoring level: numeric types take any number
	 * column except flag_shift, and SAME_STRING takes a string column other than country_name,
	 * with a random ball's value as the answer.
	 */
	private GameQuestion generateQuestion2() {
		synchronized (surfaceHolder) {
			Integer[] questionTypes = GameQuestion.getQuestionTypes();
			Random r = new Random();
			int index = r.nextInt(questionTypes.length);
			int questionType = questionTypes[index];
			String fieldName = "";
			List<String> numFields = new ArrayList<String>(Arrays.asList(doubleFields));
			numFields.addAll(Arrays.asList(intFields));

			numFields.remove("flag_shift");

			List<String> strFields = new ArrayList<String>(Arrays.asList(stringFields));
			strFields.remove("country_name");

			String answer = null;

			switch (questionType) {
			case GameQuestion.ASCENDING_NUMBERS:
				fieldName = numFields.get(r.nextInt(numFields.size()));
				break;
			case GameQuestion.DESCENDING_NUMBERS:
				fieldName = numFields.get(r.nextInt(numFields.size()));
				break;
			case GameQuestion.SMALLEST_NUMBER:
				fieldName = numFields.get(r.nextInt(numFields.size()));
				break;
			case GameQuestion.LARGEST_NUMBER:
				fieldName = numFields.get(r.nextInt(numFields.size()));
				break;
			case GameQuestion.SAME_STRING:
				fieldName = strFields.get(r.nextInt(strFields.size()));
				Ball b = field.getBalls().get(r.nextInt(field.getBalls().size()));
				answer = b.getValue(fieldName).toString();
				break;
			}

			GameQuestion question;
			if (!fieldName.equals(""))
				question = new GameQuestion(questionType, fieldName, context, field.getBalls(), answer);
			else
				question = null;
			return question;
		}
	}

	/**
	 * Only the state changes; startTime is not adjusted, and copy() rebuilds the clock from
	 * elapsedTime instead.
	 */
	public void pause() {
		synchronized (surfaceHolder) {
			setState(STATE_PAUSED);
		}
	}

	/*
	 * Getters and setters
	 */

	public int getThreadState() {
		return state;
	}

	public List<BallInfo> getInfos() {
		return infos;
	}

	public void setInfos(List<BallInfo> infos) {
		this.infos = infos;
	}

	public GameField getField() {
		return field;
	}

	public void setField(GameField field) {
		this.field = field;
	}

	public int getDiameter() {
		return diameter;
	}

	public void setDiameter(int diameter) {
		this.diameter = diameter;
	}

	public GameQuestion getQuestion() {
		return question;
	}

	public void setQuestion(GameQuestion question) {
		this.question = question;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public long getDelayStartTime() {
		return delayStartTime;
	}

	public void setDelayStartTime(long delayStartTime) {
		this.delayStartTime = delayStartTime;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	public void setCorrectInRow(int correctInRow) {
		this.correctInRow = correctInRow;
	}

	/**
	 * Returns a copy of the instance
	 */
	public GameThread copy() {
		// The new thread starts paused and shares the same field, infos and question objects with
		// this one.
		GameThread newThread = new GameThread(surfaceHolder, context, handler);
		newThread.setField(getField());
		newThread.setInfos(getInfos());
		newThread.setQuestion(this.question);
		// Width, diameter and paints must be set before initQuestionText(), because line splitting
		// depends on them.
		newThread.setWidth(width);
		newThread.setCorrectInRow(correctInRow);
		newThread.setMultiplier(multiplier);
		newThread.setDiameter(diameter);
		newThread.setLevel(level);
		newThread.setDelayStartTime(delayStartTime);
		newThread.setPoints(getPoints());
		// Setting the start this far back resumes the remaining time, e.g. 23 s elapsed leaves 37
		// s; partial seconds are lost to the whole-second elapsedTime.
		newThread.setStartTime(Calendar.getInstance().getTimeInMillis()-elapsedTime*1000);
		// The constructor left the paints at their initial sizes, so they are rescaled to the
		// copied diameter before the text is split.
		newThread.updatePaints();
		newThread.initQuestionText();

		return newThread;
	}

}
