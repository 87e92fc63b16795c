/*
 * Lists the scores stored in the local database as a numbered table, without any network access.
 * All the work happens in onCreate. It reads DatabaseHelper2.getHighscores, inflates one row for
 * each entry with a rank starting at 1, and then closes the cursor and the helper. A null or empty
 * result leaves the table empty.
 */
package eu.beltavel.globechallenge;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

public class HighscoresActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.highscores);
        
        LayoutInflater inflater = (LayoutInflater)
        	getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        
        DatabaseHelper2 dh = new DatabaseHelper2(HighscoresActivity.this);
        Cursor c = dh.getHighscores();
        
        // Both resources are released before the early return, because the closing code at the end
        // is skipped.
        if (c == null || c.getCount() == 0) {
        	if (c != null) {
        		c.close();
        	}
        	if (dh != null) {
        		dh.close();
        	}
        	return;
        }
        
        c.moveToFirst();
        
        String nameString;
        int scoreInt;
        TextView no;
        TextView name;
        TextView score;
        int pos = 0;
        
        Log.w("KOKOT", c.getCount() + " jeje");
        
        while(c.isAfterLast() == false) {
        	nameString = c.getString(0);
        	// Here the score is column 1, while in the server cursor used by
        	// GlobalHighscoresActivity it is column 2.
        	scoreInt = c.getInt(1);

        	pos++;
        	
        	View newRow = inflater.inflate(R.layout.highscores_row, null);
        	no = (TextView)newRow.findViewById(R.id.no);
        	name = (TextView)newRow.findViewById(R.id.name);
        	score = (TextView)newRow.findViewById(R.id.score);
        	
        	no.setText(pos + ".");
        	name.setText(nameString);
        	score.setText(String.valueOf(scoreInt));
        	
        	TableLayout layout = (TableLayout)findViewById(R.id.higscores_table);
        	layout.addView(newRow);
        	
            c.moveToNext();
        }

        // A failure while closing is only logged, so the screen still shows.
        try {
        	c.close();
        	dh.close();
        } catch (Exception e) {
        	Log.w("Globe Challenge", e);
        }
    }
}
