package eu.beltavel.globechallenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Settings menu screen; it starts the game and highscore screens and edits the boolean settings
 * stored under PREFS_NAME.
 */
public class MenuActivity extends Activity
{
	/**
	 * Shared preferences file name; the dialog reads it when built and the OK handler writes it,
	 * both in private mode 0.
	 */
	public static String PREFS_NAME = "settings";
	private AlertDialog settingsDialog; 
    private Map<String, Boolean> settingsChanges; // New settings. It becomes effective after pressing "OK".
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 32-bit window pixel format
    	getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.menu);

        // Must exist before any dialog click, because the checkbox listener writes into it.
        settingsChanges = new TreeMap<String, Boolean>();
        initSettingsDialog();
        initButtons();
    }
    
    // Initializing of buttons on main screen. Required after screen horizontal <-> vertical change because of layout change.
    private void initButtons()
    {
        TextView start = (TextView) findViewById(R.id.startGame);
        start.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				((TextView)v).setTextColor(0xFFFFFF00);
				Intent myIntent = new Intent(v.getContext(), GameActivity.class);
				startActivity(myIntent);
			}
		});
        
        TextView txtSettings = (TextView) findViewById(R.id.settings);
        txtSettings.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				((TextView)v).setTextColor(0xFFFFFF00);
				settingsDialog.show();
			}
		});
        
        TextView txtHighscores = (TextView) findViewById(R.id.highscores);
        txtHighscores.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				((TextView)v).setTextColor(0xFFFFFF00);
				Intent myIntent = new Intent(v.getContext(), HighscoresTabActivity.class);
				startActivity(myIntent);
			}
		});
    }
    
    // The layout is reloaded by hand when the configuration changes.
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The reloaded layout creates new views without listeners, so initButtons must run again;
        // the settings dialog is kept.
        setContentView(R.layout.menu);
        initButtons();
    }
    
    private void initSettingsDialog()
    {
    	// All settings names
        final int[] settingsIDs = new int[] {R.string.animations, R.string.metric};
    	
    	// Default settings values. If setting doesn't exist in profile this one will be used.
        boolean[] defaultValues = new boolean[] {true, true};
        
        // Array of names of settings
        List<CharSequence> settingsItemsList = new ArrayList<CharSequence>();
        for (int id : settingsIDs)
        {
        	settingsItemsList.add(getResources().getString(id));
        }
        // The empty array only sets the element type, so toArray returns a CharSequence[] that
        // setMultiChoiceItems accepts.
        CharSequence[] settingsItems = new CharSequence[0];
        CharSequence[] settingsItemNames = settingsItemsList.toArray(settingsItems);
        
        // Loading saved values.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // Index i must line up across settingsIDs, defaultValues and settingsItemNames; adding a
        // setting means extending all three in the same order.
        boolean[] settingsValues = new boolean[settingsIDs.length];
        for (int i = 0; i < settingsIDs.length; i++)
        {
        	// The key is the decimal string of the string resource id, so it must match the key
        	// built in the checkbox listener.
        	settingsValues[i] = settings.getBoolean(String.valueOf(settingsIDs[i]), defaultValues[i]);
        }
        
        // Settings dialog will be created here.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.settings));
        builder.setMultiChoiceItems(settingsItemNames, settingsValues, new DialogInterface.OnMultiChoiceClickListener()
        {
            public void onClick(DialogInterface dialog, int which, boolean isChecked)
            {
                // Only toggled items are recorded, so untouched settings keep their stored values
                // on OK.
                settingsChanges.put(String.valueOf(settingsIDs[which]), new Boolean(isChecked));
            }
        });
        
        // What will happen if we press "Cancel" button in system navigation bar
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
			public void onCancel(DialogInterface dialog)
			{
        		((TextView)findViewById(R.id.settings)).setTextColor(0xFFFFFFFF);
        		// Pending toggles are dropped first, then the dialog is rebuilt so its checkboxes
        		// show the saved values again.
        		settingsChanges.clear();
        		initSettingsDialog();
			}
		});
        
        // What will happen if we press "OK" button in settings dialog
        builder.setPositiveButton(R.string.settings_ok, new DialogInterface.OnClickListener()
        {        	
            public void onClick(DialogInterface dialog, int which)
            {
                // Okay. Dialog loses focus.
            	((TextView)findViewById(R.id.settings)).setTextColor(0xFFFFFFFF);
                dialog.dismiss(); 

                // Now we have to save all modified setting values to user profile
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                // Writes only keys toggled since the last cancel; the map is not cleared here.
                for (String key : settingsChanges.keySet())
                {
                	editor.putBoolean(key, settingsChanges.get(key));
                }
                editor.commit();                
            }
        });
        
        // "Cancel" button in settings dialog
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // We have to reload original screen. Changes shoulb not be saved because we pressed "Cancel" button. 
            	((TextView)findViewById(R.id.settings)).setTextColor(0xFFFFFFFF);
                dialog.dismiss();
                settingsChanges.clear();
                // Same order as on cancel: discard the toggles, then rebuild from the saved
                // values.
                initSettingsDialog();
            }
        });

        settingsDialog = builder.create();
    }    
    
    @Override
    protected void onResume()
    {
    	super.onResume();
        // Clicked items turn yellow; returning to this screen resets all three to opaque white.
        TextView start = (TextView) findViewById(R.id.startGame);
        start.setTextColor(0xFFFFFFFF);

        TextView settings = (TextView) findViewById(R.id.settings);
        settings.setTextColor(0xFFFFFFFF);

        TextView highscores = (TextView) findViewById(R.id.highscores);
        highscores.setTextColor(0xFFFFFFFF);
    }
}
