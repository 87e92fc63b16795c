/*
 * Hosts three tabs: local scores from HighscoresActivity, and the country and global server lists
 * from GlobalHighscoresActivity. The country tab is told apart by the "country" extra set to true.
 * onCreate shows a progress dialog and starts BackgroundTask. Its doInBackground builds the three
 * indicator views through init, and onPostExecute calls initUI on the UI thread to add the tabs
 * and dismiss the dialog. initUI reads tabIndicators by index, so it must run after init.
 */
package eu.beltavel.globechallenge;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HighscoresTabActivity extends TabActivity {

	private ProgressDialog progressDialog;
	/**
	 * Index 0 is Local, 1 is Country and 2 is Global; each text equals its tab tag, which
	 * TabListener relies on to find the selected indicator.
	 */
	private List<TextView> tabIndicators;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.highscores_tab);    

        progressDialog = ProgressDialog.show(HighscoresTabActivity.this, null,
				"Loading. Please wait...");
		new BackgroundTask().execute("", "", "");
    }
	
	private class BackgroundTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.w("BackgroundTask", "task started");
			init();
			Log.w("BackgroundTask", "task finished");
			return "Result";
		}
		
		@Override
	    protected void onPostExecute(String result) {
			Log.w("BackgroundTask", "postExecute started");
			initUI();
			Log.w("BackgroundTask", "postExecute finished");
	    }
	}
	
	private void init() {
		tabIndicators = new ArrayList<TextView>();
		
		TextView txtTabInfo = new TextView(this);
        txtTabInfo.setText("Local");
        txtTabInfo.setPadding(0, 5, 0, 0);
        txtTabInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        txtTabInfo.setBackgroundColor(Color.TRANSPARENT);
        txtTabInfo.setTextColor(Color.WHITE);
        txtTabInfo.setGravity(Gravity.CENTER);
        tabIndicators.add(txtTabInfo);
        
        TextView txtTabInfo2 = new TextView(this);
        txtTabInfo2.setText("Country");
        txtTabInfo2.setPadding(0, 5, 0, 0);
        txtTabInfo2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        txtTabInfo2.setBackgroundColor(Color.TRANSPARENT);
        txtTabInfo2.setTextColor(Color.WHITE);
        txtTabInfo2.setGravity(Gravity.CENTER);
        tabIndicators.add(txtTabInfo2);
        
        TextView txtTabInfo3 = new TextView(this);
        txtTabInfo3.setText("Global");
        txtTabInfo3.setPadding(0, 5, 0, 0);
        txtTabInfo3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        txtTabInfo3.setBackgroundColor(Color.TRANSPARENT);
        txtTabInfo3.setTextColor(Color.WHITE);
        txtTabInfo3.setGravity(Gravity.CENTER);
        tabIndicators.add(txtTabInfo3);
	}
	
	private void initUI() {
        TabHost tabHost = getTabHost();
        tabHost.setup();
        tabHost.setBackgroundColor(Color.TRANSPARENT);
        
        // The listener is registered before any tab is added, so it is in place for every later
        // tab change.
        tabHost.setOnTabChangedListener(new TabListener());
        
        Intent intent = new Intent().setClass(this, HighscoresActivity.class);
        TabSpec spec = tabHost.newTabSpec("Local").setIndicator(tabIndicators.get(0)).setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, GlobalHighscoresActivity.class);
        // Setting this extra to true makes GlobalHighscoresActivity load the country list.
        intent.putExtra("country", true);
        spec = tabHost.newTabSpec("Country").setIndicator(tabIndicators.get(1)).setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, GlobalHighscoresActivity.class);
        // Without the extra, GlobalHighscoresActivity falls back to the global list.
        spec = tabHost.newTabSpec("Global").setIndicator(tabIndicators.get(2)).setContent(intent);
        tabHost.addTab(spec);
        
        tabHost.setCurrentTab(0);
        progressDialog.dismiss();
	}
    
	/**
	 * Marks the indicator whose text equals the selected tab id in yellow with a glow, and resets
	 * every other one to plain white.
	 */
	private class TabListener implements OnTabChangeListener {

		@Override
		public void onTabChanged(String tabId) {
			for (TextView v : tabIndicators) {
				if (v.getText().toString().equals(tabId)) {
					v.setTextColor(Color.YELLOW);
					v.setShadowLayer(3, 0, 0, Color.YELLOW);
				} else {
					v.setTextColor(Color.WHITE);
					v.setShadowLayer(0, 0, 0, Color.WHITE);
				}
			}
		}
		
	}
	
}
