package eu.beltavel.globechallenge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to hold information about question. Question types are defined in
 * the constants of this class.
 * 
 */
public class GameQuestion {
	/* question is about attribute in ascending order */
	public static final int ASCENDING_NUMBERS = 1;

	/* question is about attribute in descending order */
	public static final int DESCENDING_NUMBERS = 2;

	/* question is about attribute with smallest number */
	public static final int SMALLEST_NUMBER = 3;

	/* question is about attribute with largest number */
	public static final int LARGEST_NUMBER = 4;

	/* question is about attribute having specific string */
	public static final int SAME_STRING = 5;

	/* question type (one of the constants above) */
	private int questionType;

	/* name of field for soring or input field name with same string */
	private String field;

	/* balls involved in question */
	private List<Ball> balls;

	/*
	 * object to make comparison with to determine if ball has same string as
	 * requested (answer == toString())
	 */
	private Object answer;

	/* shortcut to resource bundle */
	private Resources res;

	/* question was already answered */
	private boolean answered = false;

	/* resource number of field */
	private int fieldRes;

	/**
	 * fieldRes is 0 when no string resource is named after field. getString(0) then throws
	 * NotFoundException in the branches that use it.
	 */
	public GameQuestion(int questionType, String field, Context c,
			List<Ball> b, Object answerIn) {
		this.questionType = questionType;
		this.field = field;
		this.balls = b;
		this.answer = answerIn;
		res = c.getResources();
		this.fieldRes = res.getIdentifier(field, "string",
				"eu.beltavel.globechallenge");
	}

	public int getQuestionType() {
		return questionType;
	}

	public String getField() {
		return field;
	}

	public String getQuestion() {
		String result = "";
		switch (questionType) {
		case ASCENDING_NUMBERS:
			/*
			 * fill both "#" of the ascending text and append the attribute
			 * description
			 */
			if (field.contains("latitude")) {
				// The ascending text must hold two "#". The first one gets the low end, the second
				// the high end. replaceFirst treats "$" and "\" in the replacement text specially.
				result = res.getString(R.string.ascending);
				result = result.replaceFirst("#", res.getString(R.string.south));
				result = result.replaceFirst("#", res.getString(R.string.north));
				result += " " + res.getString(R.string.position_of_capital);
			} else if (field.contains("longitude")) {
				result = res.getString(R.string.ascending);
				result = result.replaceFirst("#", res.getString(R.string.west));
				result = result.replaceFirst("#", res.getString(R.string.east));
				result += " " + res.getString(R.string.position_of_capital);
			} else if (field.contains("peak_elevation")) {
				/* append the attribute name from resources */
				result = res.getString(R.string.ascending);
				result = result.replaceFirst("#", "lowest");
				result = result.replaceFirst("#", "highest");
				result += " by";
				result += " " + res.getString(fieldRes);
			} else {
				/* append the attribute name from resources */
				result = res.getString(R.string.ascending);
				result = result.replaceFirst("#", "smallest");
				result = result.replaceFirst("#", "largest");
				result += " by";
				result += " " + res.getString(fieldRes);
			}
			break;

		case DESCENDING_NUMBERS:
			/*
			 * same text as ascending, with the extremes in reverse order
			 */
			if (field.contains("latitude")) {
				result += res.getString(R.string.ascending);
				result = result.replaceFirst("#", res.getString(R.string.north));
				result = result.replaceFirst("#", res.getString(R.string.south));
				result += " " + res.getString(R.string.position_of_capital);
			} else if (field.contains("longitude")) {
				result += res.getString(R.string.ascending);
				result = result.replaceFirst("#", res.getString(R.string.east));
				result = result.replaceFirst("#", res.getString(R.string.west));
				result += " " + res.getString(R.string.position_of_capital);
			} else if (field.contains("peak_elevation")) {
				/* append the attribute name from resources */
				result = res.getString(R.string.ascending);
				result = result.replaceFirst("#", "highest");
				result = result.replaceFirst("#", "lowest");
				result += " by";
				result += " " + res.getString(fieldRes);
			} else {
				/* append the attribute name from resources */
				result += res.getString(R.string.ascending);
				result = result.replaceFirst("#", "largest");
				result = result.replaceFirst("#", "smallest");
				result += " by";
				result += " " + res.getString(fieldRes);
			}
			break;

		case SMALLEST_NUMBER:
			/* get resource with formatted string to which field text is added */
			if (field.contains("latitude")) {
				result = res.getString(R.string.most_to);
				// replace fills every "#", unlike the replaceFirst calls above.
				result = result.replace("#", "the " + res.getString(R.string.south));
				result += " " + res.getString(R.string.position_of_capital);
			} else if (field.contains("longitude")) {
				result = res.getString(R.string.most_to);
				result = result.replace("#", "the " + res.getString(R.string.west));
				result += " " + res.getString(R.string.position_of_capital);
			} else if (field.contains("peak_elevation")) {
				result = res.getString(R.string.peak_extreme);
				/*
				 * format result, replace "#" in text, we need additional text
				 * (insert between the word "smallest" and attribute name *
				 */
				result = result.replaceFirst("#", res.getString(R.string.lowest));
				// The first "#" has already been filled, so every remaining "#" gets the attribute
				// name.
				result = result.replace("#", res.getString(fieldRes));
			} else {
				/* replace "#" in text with the attribute name */
				result = res.getString(R.string.smallest);
				result = result.replace("#", res.getString(fieldRes));
			}
			break;

		case LARGEST_NUMBER:
			if (field.contains("latitude")) {
				result = res.getString(R.string.most_to);
				result = result.replace("#", "the " + res.getString(R.string.north));
				result += " " + res.getString(R.string.position_of_capital);
			} else if (field.contains("longitude")) {
				result = res.getString(R.string.most_to);
				result = result.replace("#", "the " + res.getString(R.string.east));
				result += " " + res.getString(R.string.position_of_capital);
			} else if (field.contains("peak_elevation")) {

				result = res.getString(R.string.peak_extreme);
				/*
				 * format result, replace "#" in text, we need additional text
				 * (insert between the word "largest" and attribute name *
				 */
				result = result.replaceFirst("#", res.getString(R.string.highest));
				result = result.replace("#", res.getString(fieldRes));
			} else {
				/* replace "#" in text with the attribute name */
				result = res.getString(R.string.largest);
				result = result.replace("#", res.getString(fieldRes));
			}
			break;

		case SAME_STRING:
			result = res.getString(fieldRes);
			// The resource named by field holds "#" where the answer's text goes.
			result = result.replace("#", answer.toString());
			break;
		}

		// The trailing space is always added, so even an unknown type returns " ".
		return result + " ";
	}

/**
 * return true if question was answered already
 * @return true, if question was answered
 */
	public boolean isAnswered() {
		// Sort questions never set answered; they end only when isCorrect has removed every ball.
		switch (questionType) {
		case ASCENDING_NUMBERS:
			/* if all answers were already given */
			if (balls.size() == 0) {
				return true;
			}
			break;
		case DESCENDING_NUMBERS:
			/* if all answers were already given */
			if (balls.size() == 0) {
				return true;
			}
			break;
		}
		return answered;
	}


	/**
	 * check, if ball is correct answer
	 * @param b ball which was answered and is determined, if it is correct or not
	 * @return true, if ball is correct answer
	 */
	public boolean isCorrect(Ball b) {
		// This sorts the list given to the constructor in place, so anyone holding that list sees
		// the new order. On an empty list, get throws IndexOutOfBoundsException.
		switch (questionType) {
		case ASCENDING_NUMBERS:
			/* get smallest number */
			Collections.sort(balls, new BallComparator(field));
			/* if submitted number is correct */
			if (b.equals(balls.get(0))) {
				// Removing the correct ball makes the next call expect the next smallest value.
				balls.remove(0);
				return true;
			}
			break;
		case DESCENDING_NUMBERS:
			/* get largest number */
			Collections.sort(balls, new BallComparator(field));
			/* if submitted number is correct */
			if (b.equals(balls.get(balls.size() - 1))) {
				// Removing the correct ball makes the next call expect the next largest value.
				balls.remove(balls.size() - 1);
				return true;
			}
			break;
		case SMALLEST_NUMBER:
			/* get smallest number */
			Collections.sort(balls, new BallComparator(field));
			/* if ball is correct answer */
			if (b.equals(balls.get(0))) {
				/* remove this ball */
				balls.remove(0);
				// Unlike the sort questions, one correct pick finishes the question.
				answered = true;
				return true;
			}
			break;

		case LARGEST_NUMBER:
			Collections.sort(balls, new BallComparator(field));
			/* if ball is correct answer */
			if (b.equals(balls.get(balls.size() - 1))) {
				/* finish question and remove this ball */
				balls.remove(balls.size() - 1);
				answered = true;
				return true;
			}
			break;

		case SAME_STRING:
			// A ball without this attribute never matches. Values are compared by their toString
			// text.
			if (b.getValue(field) != null
					&& (b.getValue(field).toString().equals(answer.toString()))) {
				/* remove this ball */
				balls.remove(b);
				/* presume the question is answered */
				answered = true;

				/* look for remaining balls with the same value */
				for (Ball bl : balls) {
					Object value = bl.getValue(field);
					// answered goes back to false while another ball with the same value remains,
					// so each matching ball has to be picked.
					if (value != null
							&& value.toString().equals(answer.toString())) {
						/* if two equal attributes are on field, another answer
						 * may be given */
						answered = false;
						break;
					}
				}
				return true;
			}
			break;
		}
		return false;

	}

	private String getQuestionStart() {
		String result = "";
		switch (questionType) {
		case ASCENDING_NUMBERS:
		case DESCENDING_NUMBERS:
			result = res.getString(R.string.sort);
			break;

		case SAME_STRING:
			// A missing "country_" resource leaves the start as just " ".
			int resNum = res.getIdentifier("country_" + field, "string",
					"eu.beltavel.globechallenge");
			if (resNum != 0)
				result = res.getString(resNum);
			break;

		case LARGEST_NUMBER:
		case SMALLEST_NUMBER:
			result = res.getString(R.string.country_attribute);
			break;
		}
		return result + " ";
	}

	private String getQuestionEnd() {
		String result = "";
		int resNum;
		switch (questionType) {
		case ASCENDING_NUMBERS:
			resNum = res.getIdentifier("attr_" + field + "_asc", "string",
					"eu.beltavel.globechallenge");
			if (resNum != 0)
				result = res.getString(resNum);
			break;

		case DESCENDING_NUMBERS:
			resNum = res.getIdentifier("attr_" + field + "_desc", "string",
					"eu.beltavel.globechallenge");
			if (resNum != 0)
				result = res.getString(resNum);
			break;

		case LARGEST_NUMBER:
			resNum = res.getIdentifier(field + "_max", "string",
					"eu.beltavel.globechallenge");

			if (resNum != 0)
				result = res.getString(resNum);
			break;

		case SMALLEST_NUMBER:
			resNum = res.getIdentifier(field + "_min", "string",
					"eu.beltavel.globechallenge");

			if (resNum != 0)
				result = res.getString(resNum);
			break;

		case SAME_STRING:
			// Only "drives" maps the answer to a resource named field + "_" + answer. Other fields
			// show the answer text itself.
			if (field.equals("drives")) {
				resNum = res.getIdentifier(field + "_" + answer.toString(),
						"string", "eu.beltavel.globechallenge");
				if (resNum != 0)
					result = res.getString(resNum);
			} else {
				// For these fields the answer must be a String, or the cast throws
				// ClassCastException.
				result = (String) answer;
			}
			break;
		}
		Log.w("EKKEKEKEKKEKEKE_______", field + ";" + questionType + ";");

		return result + " ";
	}

	/**
	 * method to split string to set of strings. Set of strings later appears on 
	 * screen, so their length depends on device width
	 * @param input strin to be splitted
	 * @param width width of screen
	 * @param p painter of screen
	 * @return split string
	 */
	private List<String> splitString(String input, int width, Paint p) {
		List<String> result = new ArrayList<String>();

		int end = 0;
		try {
			// Each pass cuts the longest piece that fits the width. If text remains, the cut falls
			// back to the last space in that piece, unless the piece has none after its start.
			while (!input.equals("")) {
				end = p.breakText(input, true, width, null);
				String line = input.subSequence(0, end).toString();
				if (end != input.length() && line.lastIndexOf(" ") > 0) {
					// Example: if 10 characters fit, "Sort these countries " gives the line "Sort"
					// and the remainder " these countries ". The space stays at the start of the
					// next line.
					end = line.lastIndexOf(" ");
				}
				line = input.subSequence(0, end).toString();
				result.add(line);
				input = input.substring(end);
			}
		} catch (Exception e) {
			// The lines found so far are returned.
			Log.w("KEWKLEK", input + ";" + end + ";" + input.length() + ";"
					+ width);
		}
		return result;
	}

	public List<String> splitToLinesStart(int width, Paint p) {
		String text = getQuestionStart();
		getQuestionEnd();
		Log.w("==========KKGK", text + "pico");
		return splitString(text, width, p);

	}

	public List<String> splitToLinesEnd(int width, Paint p) {
		String text = getQuestionEnd();
		Log.w("==========KKGK", text + "pico");
		return splitString(text, width, p);
	}

	/**
	 * Split question to smaller lines. Screen does not have to always 
	 * have same width.
	 * @param width available width of painter
	 * @param p painter
	 * @return split question
	 */
	public List<String> splitToLines(int width, Paint p) {
		String text = getQuestion();
		List<String> result = new ArrayList<String>();

		// This uses the same breaking as splitString but has no catch.
		while (!text.equals("")) {
			int end = p.breakText(text, true, width, null);
			String line = text.subSequence(0, end).toString();
			if (end != text.length() && line.lastIndexOf(" ") > 0) {
				end = line.lastIndexOf(" ");
			}
			line = text.subSequence(0, end).toString();
			result.add(line);
			text = text.substring(end);
		}
		return result;
	}

	/**
	 * get list of all possible question types
	 * @return question types
	 */
	public static final Integer[] getQuestionTypes() {
		// The order matches the constant values 1 to 5.
		Integer[] result = { ASCENDING_NUMBERS, DESCENDING_NUMBERS,
				SMALLEST_NUMBER, LARGEST_NUMBER, SAME_STRING };
		return result;
	}
}
