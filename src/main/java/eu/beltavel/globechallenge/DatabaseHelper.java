/*
 * Builds and opens the countries SQLite database at schema version 3. On first creation, onCreate
 * imports countries.csv and cities.csv from assets into two tables whose columns come from each
 * file's header line. It links every city to its country by name and adds a countryview view.
 * createDatabase checks for the file at a fixed path and, if it is absent, calls
 * getReadableDatabase, which runs onCreate. openDataBase opens that same path read-only, while
 * getCountries reads through the helper's own connection.
 */
package eu.beltavel.globechallenge;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Must match the app's data directory, since checkDataBase and openDataBase open the file by
	 * this path rather than through the helper.
	 */
	private static String DB_PATH = "/data/data/eu.beltavel.globechallenge/databases/";
 
	private static String DB_NAME = "countries";
 
	private SQLiteDatabase myDatabase;
 
	private final Context myContext;
 
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, 3);
		this.myContext = context;
	}	
 
	public void createDatabase() throws IOException{
		boolean dbExist = checkDataBase();
 
		if(dbExist){
			//do nothing - database already exist
		}else{
			// getReadableDatabase creates the file and runs onCreate when it is missing.
			this.myDatabase = this.getReadableDatabase();		
		}
	}
 
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
 
		try {
			String myPath = DB_PATH + DB_NAME;
			// Opening read-only throws SQLiteException when the file is absent, which leaves
			// checkDB null and the result false.
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			//database doesn't exist yet.
		}
 
		if (checkDB != null) {
			checkDB.close();
		}
 
		return checkDB != null ? true : false;
	}
 
	private void copyDataBase() throws IOException {
		InputStream myInput = myContext.getAssets().open(DB_NAME); 
		String outFileName = DB_PATH + DB_NAME;
		OutputStream myOutput = new FileOutputStream(outFileName);
 
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
 
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
 
	public void openDataBase() throws SQLException {
		String myPath = DB_PATH + DB_NAME;
		myDatabase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	}
 
	@Override
	public synchronized void close() {
		// myDatabase is set only by createDatabase or openDataBase; super.close() closes the
		// database that the helper itself opened.
		if (myDatabase != null) {
			myDatabase.close();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	    
    AssetManager am = myContext.getAssets();
    InputStream ins = null;
    try {
        ins = am.open("countries.csv");
        BufferedReader reader = new BufferedReader(new InputStreamReader(ins));

        // The header becomes the column list, e.g. "country_name;area" gives "country_name, area".
        // The columns get no declared type.
        String columns = reader.readLine().replaceAll(";", ", ");

        db.execSQL("CREATE TABLE countries (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+ columns +")");

        while (reader.ready()) {
					// Apostrophes become backticks so they cannot end a literal, and each field is
					// quoted, e.g. a'b;c becomes 'a`b', 'c'.
					String line = reader.readLine().replaceAll("'", "`").replaceAll(";", "', '");
					line = "'"+line+"'";
					db.execSQL("INSERT INTO countries ("+ columns +") VALUES ("+ line +")");
        }

        reader.close();
        ins = am.open("cities.csv");
        reader = new BufferedReader(new InputStreamReader(ins));

        columns = reader.readLine().replaceAll(";", ", ");
        // country_id is not in the file. The value appended after the lookup below fills it.
        columns += ", country_id";
        String line = "";

        db.execSQL("CREATE TABLE cities (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+ columns +")");

        while (reader.ready()) {
        	Log.w("KURVA", "INSERT INTO cities ("+ columns +") VALUES ("+ line +")");
					line = reader.readLine().replaceAll("'", "`").replaceAll(";", "', '");
					line = "'"+line+"'";
					// The first city field must be the country name, with no comma in it.
					// split(",")[0] yields the quoted name, e.g. country_name='Czech'. If no
					// country matches, getString throws and the catch below fails the whole import.
					Cursor c = db.query("countries", new String[]{"_id"}, "country_name="+line.split(",")[0], null, null, null, null);
					c.moveToFirst();
					line += ", '"+c.getString(0)+"'";
					c.close();
					
					db.execSQL("INSERT INTO cities ("+ columns +") VALUES ("+ line +")");
        }

        reader.close();
        
        
        // GROUP BY countries._id yields one row per country, with the name and population of a
        // single city from that group. LEFT OUTER JOIN keeps countries that have no city.
        db.execSQL("CREATE VIEW countryview AS SELECT countries.*, cities.city_name, cities.population AS city_population " +
        		"FROM countries LEFT OUTER JOIN cities ON countries._id = cities.country_id " +
        		"GROUP BY countries._id");
    } catch (Exception e) {
    	Log.w("KOKOT", e);
    	// Thrown on, so that the open helper rolls back and does not count the database as created.
    	throw new RuntimeException(e);
		} finally {
      try {
          if (ins != null) ins.close();
      } catch (IOException e) {
      }
    }
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	public Cursor getCountries() {
		// Returns up to five random countries whose disabled column is 0, adding population / area
		// as population_density.
		return this.getReadableDatabase().query("countries",
				new String[] {
				"_id",
				"country_name",
				"area",
				"population",
				"capital",
				"capital_latitude",
				"capital_longitude",
				"currency",
				"drives",
				"flag_shift",
				"disabled",
				"population / area AS population_density"
		}, "disabled = 0", null, null, null, "RANDOM()", "5");
	}
}
