package eu.beltavel.globechallenge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds information about entire field, handles collisions between balls and
 * checks whether there is space for a new ball
 * 
 */
public class GameField {
	// values for rotation of field
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int MIRROR = 3;

	/* bottom left point */
	private Point min;

	/* top right point */
	private Point max;

	/* all balls in field */
	private List<Ball> balls = new ArrayList<Ball>();

	/* context of application for accessing resources */
	private Context context;

	/* ball diameter */
	private int diameter;

	/* collisions are handled until the balls are made to fall */
	private boolean handleColissions = true;

	/* effect for making object look like ball */
	private Bitmap glassEffect;

	/**
	 * create new field
	 * 
	 * @param min
	 *            bottom left point
	 * @param max
	 *            top right point
	 * @param c
	 *            context of application
	 * @param diameter
	 *            diameter of ball
	 */
	public GameField(Point min, Point max, Context c, int diameter) {
		super();
		this.min = min;
		this.max = max;
		this.context = c;
		this.diameter = diameter;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inDither = false;
		/* prepare glass. It will be used when preparing flag */
		glassEffect = BitmapFactory.decodeResource(c.getResources(),
				R.drawable.shadow4, opts);
		// The glass is scaled to a square of twice the diameter, and every flag image takes this
		// size, so a diameter of 40 gives 80 x 80 pixels with the circle centred at (40, 40).
		glassEffect = Bitmap.createScaledBitmap(glassEffect, diameter * 2,
				diameter * 2, false);
	}

	/**
	 * create a new image for passed object and return it. Flag of ball is
	 * rendered and glass picture is put at top.
	 * 
	 * @param b
	 *            ball to create image for
	 * @return rendered picture
	 */
	private Bitmap createBitmap(Ball b) {
		Resources r = this.context.getResources();
		/* format file name for icon */
		String bitmapName = b.getValue("country_name").toString()
				.toLowerCase().replaceAll("[^a-z]+", "_");
		/* find resource number for flag */
		int resourceId = r.getIdentifier(bitmapName, "drawable",
				"eu.beltavel.globechallenge");
		Bitmap tempBitmap;
		// getIdentifier returns 0 when no drawable matches the name, so the ball gets a null
		// bitmap.
		if (resourceId == 0) {
			/* if flag not found, log error and do not create image */
			Log.w("GlobeChallenge", "ERROR: "
					+ b.getValue("country_name").toString().toLowerCase()
							.replaceAll("[ -']", "_") + " NOT FOUND");
			tempBitmap = null;
		} else {
			/* open resources */
			Bitmap icon = BitmapFactory.decodeResource(this.context
					.getResources(), resourceId);
			/* determine size ratio between icon width and height */
			double ratio = icon.getWidth() / (double) icon.getHeight();
			/* determine how much has to be icon shifted to left if cropped */
			int dx = (int) ((2 * diameter * ratio - 2 * diameter) / 2.0);

			/*
			 * use the ball's own shift if it defines one
			 */
			Integer shift = (Integer) (b.getValue("flag_shift"));
			// A non-zero "flag_shift" on the ball replaces the centring offset; a shift of 0
			// counts as unset and cannot force an uncropped left edge.
			if (shift != null && shift != 0) {
				dx = shift;
			}

			/* resize icon */
			Bitmap icon2 = Bitmap.createScaledBitmap(icon,
					(int) Math.round(diameter * ratio * 2), diameter * 2, false);

			/* create new bitmap and draw white circle into it */
			tempBitmap = Bitmap.createBitmap(glassEffect.getWidth(),
					glassEffect.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas tempCanvas = new Canvas(tempBitmap);
			Paint pa = new Paint();
			pa.setColor(Color.WHITE);
			pa.setAntiAlias(true);
			// The white circle must be drawn first, because the SRC_IN draw below keeps icon
			// pixels only where this circle already has alpha.
			tempCanvas.drawCircle(diameter, diameter, diameter, pa);

			/* put shifted scaled icon into the circle */
			pa.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			pa.setAntiAlias(false);
			// Drawing at -dx centres the wider flag in the circle. With ratio 1.5 and diameter 40
			// the icon is 120 wide and dx is (120 - 80) / 2 = 20.
			tempCanvas.drawBitmap(icon2, -dx, 0, pa);

			/*
			 * glass effect to make object look like ball
			 */
			tempCanvas.drawBitmap(glassEffect, 0, 0, null);

		}
		return tempBitmap;
	}

	/**
	 * Tries to add ball in field. After 1000 tries, ball is not put to field
	 * 
	 * @param b
	 *            ball to add
	 */
	public void addBall(Ball b) {
		int diameter = b.getDiameter();
		// If all 1000 positions intersect an existing ball, the ball is silently not added and
		// keeps the last tried center and bitmap.
		for (int i = 0; i < 1000; i++) {
			Random r = new Random();
			// nextInt needs a positive bound, so the field must be at least twice the ball's
			// diameter in each direction. With width 480 and diameter 40, x is 0..400.
			int x = r.nextInt(max.x - min.x - 2 * diameter + 1);
			int y = r.nextInt(max.y - min.y - 2 * diameter + 1);
			// Centers run from diameter to (max - min - diameter), so the whole ball fits. In the
			// example above that is 40..440.
			b.setCenter(new Point(diameter + x, diameter + y));
			// The flag bitmap is rebuilt on every try, so a ball whose flag is missing still gets
			// placed, with a null bitmap.
			b.setBitmap(createBitmap(b));
			if (canAdd(b)) {
				balls.add(b);
				break;
			}
		}
	}

	/**
	 * checks whether new ball can be added to field. New ball must not
	 * intersect with any existing ball
	 * 
	 * @param newBall
	 *            ball to be added
	 * @return true, if ball can be added
	 */
	private boolean canAdd(Ball newBall) {
		for (Ball b : balls) {
			/* if balls are too close, ball cannot be added */
			if (newBall.intersects(b)) {
				return false;
			}
		}
		return true;
	}

	public List<Ball> getBalls() {
		return balls;
	}

	public int getBallCount() {
		return balls.size();
	}

	public Point getMin() {
		return min;
	}

	public Point getMax() {
		return this.max;
	}

	public void clearBalls() {
		balls.clear();
	}

	public Point getMinCenter(int diameter) {
		return new Point(min.x + diameter, min.y + diameter);
	}

	public Point getMaxCenter(int diameter) {
		return new Point(max.x - diameter, max.y - diameter);
	}

	/**
	 * handle collisions between all balls
	 */
	private void handleColissions() {
		for (int i = 0; i < balls.size(); i++) {
			/* for each ball */
			Ball ball = balls.get(i);
			PointF iCenter = ball.getCenterF();
			Point maxCenter = getMaxCenter(diameter);
			Point minCenter = getMinCenter(diameter);
			/* check collisions with field margins and change speed of ball */
			double newXSpeed;

			// Speed is flipped only while moving outward, so a ball still past a margin on the
			// next tick is not flipped back inward-outward repeatedly.
			if (maxCenter.x <= iCenter.x && ball.getXSpeed() > 0) {
				newXSpeed = -ball.getXSpeed();
				Log
						.w("Max X reached", ball.getXSpeed() + " setting to "
								+ newXSpeed + "#" + maxCenter.x + "<="
								+ iCenter.x);
				ball.setXSpeed(newXSpeed);
			}

			if (maxCenter.y <= iCenter.y && ball.getYSpeed() > 0) {
				ball.setYSpeed(-ball.getYSpeed());
			}

			if (minCenter.x >= iCenter.x && ball.getXSpeed() < 0) {
				newXSpeed = -ball.getXSpeed();
				Log
						.w("Min X reached", ball.getXSpeed() + " setting to "
								+ newXSpeed + "#" + minCenter.x + ">="
								+ iCenter.x);
				ball.setXSpeed(newXSpeed);
			}

			if (minCenter.y >= iCenter.y && ball.getYSpeed() < 0) {
				ball.setYSpeed(-ball.getYSpeed());
			}
			/* check collision with other balls */
			for (int j = i + 1; j < balls.size(); j++) {
				// Starting j at i + 1 checks each pair once. Intersecting balls fully swap
				// velocities.
				if (balls.get(i).intersects(balls.get(j))) {
					/* balls intersect, change their speeds (and directions) */
					Ball a = balls.get(i);
					Ball b = balls.get(j);

					double aXSpeed = a.getXSpeed();
					double aYSpeed = a.getYSpeed();

					a.setXSpeed(b.getXSpeed());
					a.setYSpeed(b.getYSpeed());

					b.setXSpeed(aXSpeed);
					b.setYSpeed(aYSpeed);
				}
			}
		}
	}

	/**
	 * make movement of all balls. Check for collisions.
	 */
	public void move() {
		if (balls.size() > 0 && handleColissions) {
			handleColissions();
		}
		for (Ball b : balls) {
			b.move();
		}
	}

	/**
	 * stop handling collisions, balls will fall to the right side of field
	 */
	public void makeFall() {
		// After this call, margins are no longer checked either, so balls keep the speed set here.
		handleColissions = false;
		for (Ball b : balls) {
			b.setXSpeed(10);
			b.setYSpeed(0);
		}
	}

	public void rotate(int how) {
		switch (how) {
		case LEFT:
			for (Ball b : balls) {
				Point center = b.getCenter();
				// With max (480, 800), center (100, 200) becomes (200, 380). min is not changed.
				Point pnt = new Point(center.y, max.x - center.x);
				b.setCenter(pnt);
			}
			// Width and height swap after the centers are moved, because the mapping above reads
			// the old max.
			max = new Point(max.y, max.x);
			break;
		case RIGHT:
			for (Ball b : balls) {
				Point center = b.getCenter();
				Point pnt = new Point(max.y - center.y, center.x);
				b.setCenter(pnt);
			}
			max = new Point(max.y, max.x);
			break;
		case MIRROR:
			for (Ball b : balls) {
				Point c = b.getCenter();
				// This changes the Point returned by getCenter directly before setting it back;
				// max stays the same.
				c.x = max.x - c.x;
				c.y = max.y - c.y;
				b.setCenter(c);
			}
			break;
		}
	}

}
