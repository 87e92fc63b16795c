/*
 * Turns one value of a ball into display text. The constructor copies the country name, the chosen
 * field's value and the ball's current center, so later moves of the ball are not reflected.
 * getInfo picks the format from the value's type and the field name. It uses numberToString for
 * compact K/M figures, doubleToDegrees for coordinates, and the metric flag to switch to square
 * miles or feet.
 */
package eu.beltavel.globechallenge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;

public class BallInfo {
	/**
	 * Kilometres per mile and metres per foot. MILE squared converts square kilometres to square
	 * miles.
	 */
	public final static double MILE = 1.609344d;
	public final static double FOOT = 0.3048d;
	public final static int TYPE_LATITUDE = 1;
	public final static int TYPE_LONGITUDE = 2;

	private Context context;
	private Object info;
	private Point center;
	private String name, field;
	
	private boolean metric = true;

	public BallInfo(Ball b, String field, Context context, boolean metric) {
		name = b.getValue("country_name").toString();
		info = b.getValue(field);
		center = b.getCenter();
		this.field = field;
		this.context = context;
		this.metric = metric;
	}

	public Point getCenter() {
		return center;
	}

	public String getName() {
		return name;
	}

	private String numberToString(double value) {
		String result;

		// Shortens by magnitude, e.g. 3420421 becomes round(34.20421)/10 = 3.4, then "3.4M". Above
		// a billion it gives whole millions, e.g. 2.5e9 gives "2500M", and values below 1 are
		// returned unrounded. The replaceAll drops the ".0" of whole results, e.g. 12.0 becomes
		// 12.
		if (value > 1e9d) {
			value = Math.round(value / 1e6d);
			result = String.valueOf(value).replaceAll("\\.0", "");
			result += "M";
		} else if (value > 1e6d) {
			value = (Math.round(value / 1e5d)) / 10d;
			result = String.valueOf(value).replaceAll("\\.0", "");
			result += "M";
		} else if (value > 1e3d) {
			value = Math.round(value / 1e2d) / 10d;
			result = String.valueOf(value).replaceAll("\\.0", "");
			result += "K";
		} else if (value >= 1d) {
			value = Math.round(value);
			result = String.valueOf(value).replaceAll("\\.0", "");
		} else {
			result = String.valueOf(value);
		}


		return result;
	}
	
	private String doubleToDegrees(double value, int type) {
		Resources res = context.getResources();
		
		boolean negtive = value < 0;
		
		if (negtive)
			value = -value;
			
		// Splits decimal degrees into whole degrees, minutes and seconds, e.g. 50.5 gives
		// 50°30'0". The sign only selects the hemisphere string, and a type other than the two
		// constants gets none.
		int degrees = (int) Math.floor(value);
		int minutes = (int) Math.floor((value - degrees) * 60);
		int seconds = (int) Math.floor(((value - degrees) * 60 - minutes) * 60);

		String result = degrees + "°" + minutes + "'" + seconds + "\""; 
		
		if (type == TYPE_LATITUDE)
			if (negtive)
				result += res.getString(R.string.s);
			else
				result += res.getString(R.string.n);
		else
			if (type == TYPE_LONGITUDE)
				if (negtive)
					result += res.getString(R.string.w);
				else
					result += res.getString(R.string.e);

		return result;
	}

	public String getInfo() {
		String s;
		
		if (info instanceof Double) {
			double value = Math.round(((Double) info).doubleValue() * 100) / 100d;

			if (field.equals("area"))
				if (metric)
					s = numberToString(value) + " sq.km";
				else
					s = numberToString(value / Math.pow(MILE, 2d)) + " sq.mi";
			else
				if (field.equals("capital_latitude"))
					s = doubleToDegrees(value, TYPE_LATITUDE);
				else
					if (field.equals("capital_longitude"))
						s = doubleToDegrees(value, TYPE_LONGITUDE);
					else
						if (field.equals("population_density"))
							if (metric)
								s = numberToString(value) + "/sq.km";
							else
								s = numberToString(value * Math.pow(MILE, 2d)) + "/sq.mi";
						else
							s = numberToString(value);
		} else if (info instanceof Integer) {
			int value = ((Integer) info).intValue();

			if (field.equals("peak_elevation"))
				if (metric)
					s = String.valueOf(value).replaceAll("\\.0", "") + "m";
				else
					s = String.valueOf(Math.round(value / FOOT)).replaceAll("\\.0", "") + "ft";
			else
				s = numberToString(value);
		} else
			s = info.toString();

		return s;
	}
}
