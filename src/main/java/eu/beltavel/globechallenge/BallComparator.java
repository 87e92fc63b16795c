/*
 * Orders balls by one named value. Two Doubles compare numerically, other number pairs compare
 * after widening to double, and two Strings compare lexicographically. Any other pair compares by
 * string form, so a missing value compares as "null".
 */
package eu.beltavel.globechallenge;

import java.util.Comparator;

public class BallComparator implements Comparator<Ball> {
	private String field;
	
	public BallComparator(String field) {
		this.field = field;
	}
	
	@Override
	public int compare(Ball object1, Ball object2) {
		Object value1 = object1.getValue(field);
		Object value2 = object2.getValue(field);
		int compare;
		
		if (value1 instanceof Double && value2 instanceof Double) {
			Double v1 = (Double) value1;
			Double v2 = (Double) value2;
			compare = Double.compare(v1, v2);
		}
		else if (value1 instanceof Number && value2 instanceof Number) {
			Number v1 = (Number) value1;
			Number v2 = (Number) value2;
			// Both numbers, Integers or one of each, are widened to double before comparing.
			compare = Double.compare(v1.doubleValue(), v2.doubleValue());
		}
		else if (value1 instanceof String && value2 instanceof String) {
			String v1 = (String) value1;
			String v2 = (String) value2;
			compare = v1.compareTo(v2);
		}
		else
			compare = String.valueOf(value1).compareTo(String.valueOf(value2));
		
		return compare;
	}
}
