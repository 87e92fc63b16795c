/*
 * Loads flag bitmaps on demand and caches them. The constructor reads country_codes.csv from
 * assets and splits each line on ';'. The second field maps to the first, which getBitmap uses as
 * a drawable resource name.
 */
package eu.beltavel.globechallenge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

public class CountryCodeHelper {
	private Context context;
	private Map<String, Bitmap> flags;
	private Map<String, String> countryNames;

	public CountryCodeHelper(Context context) {
		this.context = context;
		flags = new TreeMap<String, Bitmap>();
		countryNames = new TreeMap<String, String>();

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open("country_codes.csv")));

			// On an IOException the trace is printed and the map keeps the lines already read.
			while (reader.ready()) {
				String[] lineFields = reader.readLine().split(";");
				countryNames.put(lineFields[1], lineFields[0]);
			}

			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Bitmap getBitmap(String countryCode) {
		Bitmap result = flags.get(countryCode);
		if (result == null) {
			Resources res = context.getResources();
			Log.w("SER", countryCode+";"+countryNames.get(countryCode));
			int id = res.getIdentifier(countryNames.get(countryCode), "drawable",
			    context.getPackageName());
			Bitmap flag = BitmapFactory.decodeResource(res, id);
			// A null decode result is stored too, but the next call treats it as a miss and
			// retries.
			flags.put(countryCode, flag);
			result = flag;
		}
		return result;
	}
}
