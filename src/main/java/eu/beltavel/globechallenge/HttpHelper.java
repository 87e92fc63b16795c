/*
 * Talks to a highscore web server over HTTP GET; replies are plain text whose line is split into
 * fields at "<br>". The constructor stores the host, the player's country code and the timeouts
 * that every request shares. insertHighscore uploads a score and returns the rank reply. getTop
 * and getPosition build SQL text, send it as a query parameter and parse the reply through
 * getValues, which adds an MD5 hash, or getFirstValue, which does not. Every request method
 * catches all exceptions, logs them and returns null or "", so callers must check the result.
 */
package eu.beltavel.globechallenge;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpHelper {
	public static final int GLOBAL = 1;
	public static final int COUNTRY = 2;
	
	public static final int TOP_COUNT = 20;
	
	private String server;
	private String country;
	private HttpParams params;
	
	public HttpHelper(String server, String countryCode) {
		this.server = server;
		this.country = countryCode;
		
		params = new BasicHttpParams();
        
    	// Connecting may take at most 5 s, and waiting for data at most 10 s.
    	int timeoutConnection = 5000;
    	HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
    	int timeoutSocket = 10000;
    	HttpConnectionParams.setSoTimeout(params, timeoutSocket);
	}
	
	/**
	 * Expects the query already URL-encoded and reads only the first reply line. Its first field
	 * is a row count; when that count is positive, the first ';' field of the first row is
	 * returned, e.g. "1<br>7;x" gives "7". It returns null on a zero count or on any error.
	 */
	public String getFirstValue(String query) {
		HttpClient client = new DefaultHttpClient(params);
        HttpGet request = new HttpGet();
		
		try {
			request.setURI(new URI("http://" + server + "/gc.php?sent=1&query=" + query));
		
			HttpResponse response = client.execute(request);
			BufferedReader in = new BufferedReader(new 
				InputStreamReader(response.getEntity().getContent()));
			String line = in.readLine();
			
			if (line != null) {
				String[] lineFields = line.split("<br>");
				if (Integer.valueOf(lineFields[0]) > 0 &&
						lineFields.length > 1) {
					String[] lineData = lineFields[1].split(";");
					return lineData[0];
				}
			}
		} catch (URISyntaxException e) {
			Log.w("LOLO", e);
		} catch (ClientProtocolException e) {
			Log.w("LOLO", e);
		} catch (IOException e) {
			Log.w("LOLO", e);
		} catch (Exception e) {
			Log.w("LOLO", e);
		}

		return null;
	}
	
	/**
	 * The arguments are, in order, name, score, country, id and hash, and only the name is
	 * URL-encoded. Lines are read until one contains "<br>", and the text between its first and
	 * second "<br>" is returned. If no line qualifies, or nothing follows the marker so the index
	 * throws and is caught, the result stays "".
	 */
	public String insertHighscore(String... params) {
		String result = "";
		
		HttpClient client = new DefaultHttpClient(this.params);
        HttpGet request = new HttpGet();
		
		try {
			String query = "http://" + server + "/highscores_insert.php?sent=1&name=" + 
				URLEncoder.encode(params[0]) + "&score=" + params[1] + "&country=" + 
				params[2] + "&imei=" + params[3] + "&hash=" + params[4];
			request.setURI(new URI(query));
			Log.w("REQUEST", query);
			HttpResponse response = client.execute(request);
			BufferedReader in = new BufferedReader(new 
			InputStreamReader(response.getEntity().getContent()));
			
			String line;
			while ((line = in.readLine()) != null) {
				if (line.contains("<br>")) {
					String[] lineFields = line.split("<br>");
					result = lineFields[1];
					break;
				}
				Log.w("KOKOOOT", line);
			}
		} catch (URISyntaxException e) {
			Log.w("LOLO", e);
		} catch (ClientProtocolException e) {
			Log.w("LOLO", e);
		} catch (IOException e) {
			Log.w("LOLO", e);
		} catch (Exception e) {
			Log.w("LOLO", e);
		}
		
		return result;
	}
	
	/**
	 * Counts the scores strictly higher than the given one and adds 1; for example, 4 higher
	 * scores give position 5, and equal scores share a position. It returns -1 for an unknown type
	 * or when the query fails.
	 */
	public int getPosition(int type, int score) {
		String where = " WHERE score > " + score;
		switch (type) {
		case GLOBAL: {
			break;
		}
		case COUNTRY: {
			where += " AND country='" + country + "'";
			break;
		}
		default: {
			return -1;
		}
		}
		
			
		String query = "SELECT COUNT(*) FROM highscores" + where;
		query = URLEncoder.encode(query);
		String result = getFirstValue(query);
		
		if (result == null) {
			Log.w("LOG", "Error doing query " + query);
			return -1;
		}
		
		return Integer.valueOf(result) + 1;
	}
	
	/**
	 * The hash is computed over the query before URL encoding. The reply line holds a count and
	 * then one field per row. The result is null when the count is not positive or on any error,
	 * so an empty result also comes back as null.
	 */
	private Cursor getValues(String query, String[] columnNames) {
		HttpClient client = new DefaultHttpClient(params);
        HttpGet request = new HttpGet();

        MatrixCursor result = new MatrixCursor(columnNames);
		
		try {
			String md5 = Util.MD5(query + ";" + GlobalHighscoresActivity.PASS);
			query = URLEncoder.encode(query);
			request.setURI(new URI("http://" + server + "/gc.php?sent=1&query=" 
					+ query + "&hash=" + md5));
		
			HttpResponse response = client.execute(request);
			BufferedReader in = new BufferedReader(new 
				InputStreamReader(response.getEntity().getContent()));
			
			String line = in.readLine();
			
			if (line != null) {
				String[] lineFields = line.split("<br>");
				
				if (Integer.valueOf(lineFields[0]) > 0) {
					for (int i = 1; i < lineFields.length; i++) {
						// The first column, the name, may hold ';' itself, so the row is split
						// only at its last separators, one for each column after the first.
						String[] lineData = lineFields[i].split(
								";(?=([^;]*;){0," + (columnNames.length - 2) + "}[^;]*$)", -1);
						// With getTop's four columns, "a;b;sk;120;id" becomes "a;b", "sk", "120"
						// and "id"; the -1 limit keeps trailing empty fields.
						result.addRow(lineData);
					}
					
					return result;
				}
			}
		} catch (URISyntaxException e) {
			Log.w("LOLO", e);
		} catch (ClientProtocolException e) {
			Log.w("LOLO", e);
		} catch (IOException e) {
			Log.w("LOLO", e);
		} catch (Exception e) {
			Log.w("LOLO", e);
		}

		return null;
	}
	
	/**
	 * An unknown type falls into the default case and gets no filter, the same as GLOBAL. The
	 * column order here sets the indexes that populateTable reads, and at most TOP_COUNT (20) rows
	 * come back.
	 */
	public Cursor getTop(int type) {
		String where = "";
		switch (type) {
		case GLOBAL: {
			break;
		}
		case COUNTRY: {
			where += " WHERE country='" + country + "'";
			break;
		}
		default: {
			break;
		}
		}
		
		String query = "SELECT name, country, score, imei FROM highscores" + where + 
				" ORDER BY score DESC LIMIT " + TOP_COUNT;
		String[] columns = {"name", "country", "score", "imei"};
		Cursor result = getValues(query, columns);
		
		if (result == null) {
			Log.w("LOG", "Error doing query " + query);
		}
		
		return result;
	}
}
