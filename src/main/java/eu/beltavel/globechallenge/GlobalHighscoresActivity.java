/*
 * Shows a server-side top-score list, either for all players or only for the player's SIM country,
 * after first uploading the device's best local score. runTask shows a progress dialog and starts
 * BackgroundTask, whose doInBackground calls init off the UI thread. init reads the local score,
 * submits it, fetches the top list and packs everything into a map. onPostExecute unpacks that map
 * on the UI thread and fills the player row and the table, or offers a retry dialog that calls
 * runTask again. init sets the fields type and neverPlayed, and initPlayerScore later reads type.
 */
package eu.beltavel.globechallenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

public class GlobalHighscoresActivity extends Activity {
	/**
	 * Appended after a ';' to the data being signed before MD5 hashing, both here in init and in
	 * HttpHelper.getValues.
	 */
	public final static String PASS = "YOUR_HASH_SECRET";

	private ProgressDialog progressDialog;
	
	/**
	 * HttpHelper.GLOBAL or COUNTRY, set by init from the "country" extra; it picks the list getTop
	 * loads and the rank initPlayerScore shows.
	 */
	private int type;
	
	private boolean onlyCountry = false;
	/**
	 * Set by init when the local database holds no score, which skips the upload and leaves
	 * insertResult null; it is only ever set to true, so it stays set across retries.
	 */
	private boolean neverPlayed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highscores);
		
		runTask();
	}
	
	/**
	 * Called from onCreate and again from the retry dialog; each call shows a fresh dialog and
	 * creates a new task, because an AsyncTask instance can be executed only once.
	 */
	private void runTask() {
		progressDialog = ProgressDialog.show(GlobalHighscoresActivity.this, null,
				"Loading. Please wait...");
		new BackgroundTask().execute("", "", "");
	}
	
	/**
	 * Runs on the background thread and does database, telephony and network work. "finished" is
	 * false when the top list could not be loaded; otherwise the map also carries the open cursor,
	 * already on its first row, the upload reply and the player's data.
	 */
	private Map<String, Object> init() {
		Map<String, Object> result = new TreeMap<String, Object>();
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			// getBoolean yields false when the key is absent, so a launch without the extra gets
			// the global list.
			onlyCountry = extras.getBoolean("country");
		}
		
		if (onlyCountry) {
			type = HttpHelper.COUNTRY;
		} else {
			type = HttpHelper.GLOBAL;
		}
		
		DatabaseHelper2 dh = new DatabaseHelper2(GlobalHighscoresActivity.this);
		Cursor cursor = dh.getHighscores();

		String name = "";
		int score = 0;
		
		if (cursor.getCount() == 0) {
			neverPlayed = true;
		} else {
			// Only the first row of the local highscores is read and uploaded.
			cursor.moveToFirst();
	
			name = cursor.getString(0);
			score = cursor.getInt(1);
		}
		
		cursor.close();
		dh.close();
		
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = tm.getSimCountryIso();
		String imei = tm.getDeviceId();
		
		// The four fields are joined with ';' in the order insertHighscore sends them, then PASS
		// is added; for example name "Ann", score 120, country "sk" and id "123" hash
		// "Ann;120;sk;123;" followed by PASS.
		String scoreData = name + ";" + score + ";" + countryCode + ";" + imei;
		String md5 = Util.MD5(scoreData + ";" + PASS);
		
		HttpHelper hh = new HttpHelper("www.highscores.example", countryCode);
		
		String insertResult = null;
		// When nothing was uploaded insertResult stays null, while a failed upload returns "", and
		// onPostExecute skips the player row in both cases.
		if (!neverPlayed) {
			insertResult = hh.insertHighscore(name, String.valueOf(score), 
				countryCode, imei, md5);
		}
		
		Cursor c = hh.getTop(type);
		
		// getTop returns null on any error and also when the server reports zero rows, so an empty
		// list leads to the retry dialog as well.
		if (c == null) {
			result.put("finished", false);
		} else { // dlzka cursoru je ok
			c.moveToFirst();
			
			result.put("finished", true);
			result.put("imei", imei);
			result.put("cursor", c);
			result.put("insertResult", insertResult);
			result.put("name", name);
			result.put("score", score);
			result.put("countryCode", countryCode);
		}
		
		return result;
	}
	
	/**
	 * insertResult holds the global and country ranks separated by ';'. For example, "15;3" shows
	 * 15 on the global tab and 3 on the country tab. If a field is missing or not numeric, the
	 * index or Integer.valueOf throws.
	 */
	private void initPlayerScore(String insertResult, String name, 
			int score, String countryCode) {
		CountryCodeHelper ch = new CountryCodeHelper(GlobalHighscoresActivity.this);
		
		String[] resultFields = insertResult.split(";");
		int globalPosition = Integer.valueOf(resultFields[0]);
		int localPosition = Integer.valueOf(resultFields[1]);
		
		TextView playerNo = (TextView)findViewById(R.id.noPlayer);
		if (type == HttpHelper.GLOBAL) {
			playerNo.setText(String.valueOf(globalPosition));
		} else if (type == HttpHelper.COUNTRY) {
			playerNo.setText(String.valueOf(localPosition));
		}
		
		TextView playerName = (TextView)findViewById(R.id.namePlayer);
		playerName.setText(name);
		
		TextView playerScore = (TextView)findViewById(R.id.scorePlayer);
		playerScore.setText(String.valueOf(score));
		
		ImageView playerFlag = (ImageView)findViewById(R.id.flagPlayer);
		// Flags are looked up by the lower-case country code.
		playerFlag.setImageBitmap(ch.getBitmap(countryCode.toLowerCase()));
		
		playerNo.setTextColor(Color.YELLOW);
		playerName.setTextColor(Color.YELLOW);
		playerScore.setTextColor(Color.YELLOW);
		
		playerNo.setShadowLayer(3, 0, 0, Color.YELLOW);
		playerName.setShadowLayer(3, 0, 0, Color.YELLOW);
		playerScore.setShadowLayer(3, 0, 0, Color.YELLOW);
		
		// The player row is made visible only after all its fields are filled.
		findViewById(R.id.player).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reads from the cursor's current position, where init left it on the first row, up to the end
	 * and numbers rows from 1. Column indexes follow HttpHelper.getTop: 0 name, 1 country, 2
	 * score, 3 id. The cursor is closed afterwards.
	 */
	private void populateTable(Cursor c, String imei) {
		LayoutInflater inflater = (LayoutInflater)
			getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		CountryCodeHelper ch = new CountryCodeHelper(GlobalHighscoresActivity.this);
		String nameString;
		int scoreInt;
		
		int pos = 0;
		while(c.isAfterLast() == false) {
			nameString = c.getString(0);
			scoreInt = c.getInt(2);

			pos++;
			
			View newRow = inflater.inflate(R.layout.highscores_row_global, null);
			TextView no = (TextView)newRow.findViewById(R.id.no);
			TextView name = (TextView)newRow.findViewById(R.id.name);
			TextView score = (TextView)newRow.findViewById(R.id.score);
			ImageView flag = (ImageView)newRow.findViewById(R.id.flag);
			
			no.setText(pos + ".");
			name.setText(nameString);
			score.setText(String.valueOf(scoreInt));
			flag.setImageBitmap(ch.getBitmap(c.getString(1).toLowerCase()));
			
			// Rows uploaded from this device are highlighted by comparing the stored id with this
			// device's id.
			if (c.getString(3).equals(imei)) {
				no.setTextColor(Color.YELLOW);
				name.setTextColor(Color.YELLOW);
				score.setTextColor(Color.YELLOW);
				no.setShadowLayer(3, 0, 0, Color.YELLOW);
				name.setShadowLayer(3, 0, 0, Color.YELLOW);
				score.setShadowLayer(3, 0, 0, Color.YELLOW);
			}
			
			TableLayout layout = (TableLayout)findViewById(R.id.higscores_table);
			layout.addView(newRow);
			
			c.moveToNext();
		}
		
		c.close();
	}
	
	/**
	 * The dialog cannot be dismissed by back; "Yes" restarts the whole load, and "No" only closes
	 * it, leaving the table empty.
	 */
	private void showRetryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Connection failed. Try again?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                runTask();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private class BackgroundTask extends AsyncTask<String, String, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Log.w("BackgroundTask2", "task started");
			Map<String, Object> result = init();
			Log.w("BackgroundTas2k", "task finished");
			return result;
		}
		
		@Override
	    protected void onPostExecute(Map<String, Object> result) {
			Log.w("BackgroundTask2", "postExecute started");
			// Unboxing is possible because init always puts "finished".
			Boolean finished = (Boolean)result.get("finished");
			
			if (finished) {
				String insertResult = (String)result.get("insertResult");
				String name = (String)result.get("name");
				Integer score = (Integer)result.get("score");
				String countryCode = (String)result.get("countryCode");
				String imei = (String)result.get("imei");
				Cursor c = (Cursor)result.get("cursor");
				
				// an empty result means the insert request failed
				if (insertResult != null && insertResult.length() > 0) {
					initPlayerScore(insertResult, name, score, 
							countryCode);
				}
				populateTable(c, imei);
				// The dialog is closed only after the table is built, so it covers the UI-thread
				// work too.
				progressDialog.dismiss();
				Log.w("BackgroundTask2", "postExecute finished");
			} else {
				progressDialog.dismiss();
				showRetryDialog();
			}
	    }
	}
}
