/*
 * Models one moving disc on a 2D field, holding a float center, a diameter, a map of field values
 * and a per-axis speed. The constructor picks a random velocity, move() adds it to the center once
 * per call, and the speed setters let callers reverse or replace it. Distance tests against
 * another ball or a touch point measure from the rounded center.
 */
package eu.beltavel.globechallenge;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.Map;
import java.util.Random;

public class Ball {
	private PointF center;
	private int diameter;
	private Bitmap bitmap;
	private Map<String, Object> values;
	/**
	 * Pixels added to x and y per move(). After construction each magnitude is in [0.5, 1.5) with
	 * a random sign, e.g. -1.2 moves left.
	 */
	private double xSpeed = 1.0d, ySpeed = 1.0d;
	
	
	public Ball(Point center, int diameter, Map<String, Object> values) {
		// Kept as PointF so fractional steps such as 0.7 per move add up instead of being lost to
		// integer rounding.
		this.center = new PointF(center);
		this.diameter = diameter;
		this.values = values;
		
		//change the movement speed to be random
		//first generate double (0.5 - 1.5) for both components
		Random r = new Random();
		double xShift = 0.5d + r.nextDouble(), yShift = 0.5d + r.nextDouble();
		//then randomly distribute them and invert them when needed
		if (r.nextBoolean())
			xSpeed = xShift;
		else
			xSpeed = -xShift;
		
		if (r.nextBoolean())
			ySpeed = yShift;
		else
			ySpeed = -yShift;
	}
	
	public Point getCenter() {
		return new Point(Math.round(center.x), Math.round(center.y));
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public int getDiameter() {
		return diameter;
	}
	
	public boolean intersects(Ball b) {
		if (distanceToCenter(b) > diameter * 2)
			return false;
		else
			return true;
	}
	
	public boolean isInside(Point p) {
		if (distanceToCenter(p) < diameter)
			return true;
		else
			return false;
	}

	private double distanceToCenter(Ball b) {
		return Math.sqrt(Math.pow((center.x - b.getCenter().x), 2d) + Math.pow((center.y - b.getCenter().y), 2d));
	}
	
	private double distanceToCenter(Point p) {
		return Math.sqrt(Math.pow((center.x - p.x), 2d) + Math.pow((center.y - p.y), 2d));
	}
	
	public Map<String, Object> getValues() {
		return values;
	}
	
	public Object getValue(String field) {
		return values.get(field);
	}

	public void setCenter(Point center) {
		this.center = new PointF(center);
	}

	public void move() {
		center.x += xSpeed;
		center.y += ySpeed;
	}

	public double getXSpeed() {
		return xSpeed;
	}
	
	public double getYSpeed() {
		return ySpeed;
	}
	
	public void setXSpeed(double xSpeed) {
		this.xSpeed = xSpeed;
	}
	
	public void setYSpeed(double ySpeed) {
		this.ySpeed = ySpeed;
	}

	public PointF getCenterF() {
		return center;
	}
}
