/*
 * Inflates the main layout, keeps the GameView found in it, and calls that view's pause each time
 * the activity pauses, after the platform's own onPause.
 */
package eu.beltavel.globechallenge;

import android.app.Activity;
import android.os.Bundle;

/**
 * Game screen; its GameView creates and drives the GameThread.
 */
public class GameActivity extends Activity {
	private GameView gameView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		gameView = (GameView) findViewById(R.id.gameview);
	}

	@Override
	protected void onPause() {
		super.onPause();
		gameView.pause();
	}
}
