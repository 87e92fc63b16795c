/*
 * Creates the countries database inside one transaction, with the schema version taken from
 * Util.getVersion. onCreate drops the view and both data tables, then reimports countries.csv and
 * cities.csv the same way DatabaseHelper does. It also builds countryview with a
 * population_density column. The highscores table is only created if missing, so scores survive a
 * rebuild. onUpgrade runs the same drops and then onCreate, so a version change reloads the
 * country data.
 */
package eu.beltavel.globechallenge;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DatabaseHelper2 extends SQLiteOpenHelper {
	private static String DB_NAME = "countries";
 
	private final Context myContext;
 
	public DatabaseHelper2(Context context) {
		super(context, DB_NAME, null, Util.getVersion(context));
		this.myContext = context;
	}
 
	@Override
	public void onCreate(SQLiteDatabase db) {
	    AssetManager am = myContext.getAssets();
	    InputStream ins = null;
	    
	    db.beginTransaction();
	    
	    try {
	        ins = am.open("countries.csv");
	        BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
	
	        String columns = reader.readLine().replaceAll(";", ", ");
	        
	        // Dropping first lets onCreate run again from onUpgrade without table-exists errors.
	        db.execSQL("DROP VIEW IF EXISTS countryview");
	        db.execSQL("DROP TABLE IF EXISTS countries");
	        db.execSQL("DROP TABLE IF EXISTS cities");
	        
	        
	        db.execSQL("CREATE TABLE IF NOT EXISTS highscores (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, score INTEGER)");
	
	        db.execSQL("CREATE TABLE countries (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+ columns +")");
	
	        while (reader.ready()) {
						String line = reader.readLine().replaceAll("'", "`").replaceAll(";", "', '");
						line = "'"+line+"'";
						db.execSQL("INSERT INTO countries ("+ columns +") VALUES ("+ line +")");
	        }
	
	        reader.close();
	        ins = am.open("cities.csv");
	        reader = new BufferedReader(new InputStreamReader(ins));
	
	        columns = reader.readLine().replaceAll(";", ", ");
	        columns += ", country_id";
	        String line;
	
	        db.execSQL("CREATE TABLE cities (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+ columns +")");
	
	        while (reader.ready()) {
						line = reader.readLine().replaceAll("'", "`").replaceAll(";", "', '");
						line = "'"+line+"'";
						Cursor c = db.query("countries", new String[]{"_id"}, "country_name="+line.split(",")[0], null, null, null, null);
						c.moveToFirst();
						line += ", '"+c.getString(0)+"'";
						c.close();
						
						db.execSQL("INSERT INTO cities ("+ columns +") VALUES ("+ line +")");
	        }
	
	        reader.close();
	        Log.w("KURVA", "DB CLOSE START");
	        // Unlike DatabaseHelper's view, this one computes population_density and has no city
	        // population column.
	        db.execSQL("CREATE VIEW countryview AS SELECT countries.*, countries.population / countries.area AS population_density, cities.city_name " +
	        		"FROM countries LEFT OUTER JOIN cities ON countries._id = cities.country_id " +
	        		"GROUP BY countries._id");
	        Log.w("KURVA", "DB CLOSE END");
	        // Without this mark, endTransaction in the finally block rolls back every statement
	        // made here, so a failed import undoes its drops and inserts.
	        db.setTransactionSuccessful();
	    } catch (Exception e) {
	    	Log.w("KOKOT", e);
	    	// Thrown on, so that the open helper does not count the database as created.
	    	throw new RuntimeException(e);
			} finally {
				db.endTransaction();
	      try {
	          if (ins != null) ins.close();
	      } catch (IOException e) {
	      }
	    }
		}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP VIEW IF EXISTS countryview");
    db.execSQL("DROP TABLE IF EXISTS countries");
    db.execSQL("DROP TABLE IF EXISTS cities");
    
    onCreate(db);
	}
	
	public void addScore(String name, int score) {
		Log.w("QUERY START", "INSERT INTO highscores (name, score) VALUES ('"+name+"', "+score+")");
		// Any failure is only logged, so callers get no sign that a score was not stored.
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// Created here as well, in case the table is missing.
			db.execSQL("CREATE TABLE IF NOT EXISTS highscores (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, score INTEGER)");
			Log.w("QUERY STARTING", "");
			// Bound arguments keep quotes in the name intact. getCount steps the cursor, which is
			// what runs the insert before the cursor is closed.
			Cursor c = this.getWritableDatabase().rawQuery("INSERT INTO highscores (name, score) VALUES (?, ?)",
					new String[] { name, String.valueOf(score) });
			Log.w("QUERY", c.getCount()+"");
			c.close();
		} catch (Exception e) {
			Log.w("CHIBa", e);
		}
		Log.w("QUERY END", "");
	}
	
	public Cursor getHighscores() {
		// Returns every stored name and score, highest score first.
		return this.getWritableDatabase().rawQuery("SELECT name, score FROM highscores ORDER BY score DESC", null);
	}
	
	public Cursor getCountries() {
		// Returns up to five random rows of countryview, one per country, including
		// population_density.
		return this.getWritableDatabase().rawQuery("SELECT * FROM countryview ORDER BY RANDOM() LIMIT 5", null);
	}
}
