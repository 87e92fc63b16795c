package eu.beltavel.globechallenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * GameThread drives drawing and game logic. It reports to this view through the Handler, with the
 * message kind in arg1.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	public static final int END_ACTIVITY = 1;
	public static final int SHOW_SCORE = 2;
	public static final int SHOW_PROGRESS_DIALOG = 3;
	public static final int HIDE_PROGRESS_DIALOG = 4;

	// score of current game
	private int score;

	// thread of drawing balls on surface
	private GameThread thread;

	/** activity indicator */
	private ProgressDialog progressDialog;

	private View alertView;

	public GameView(Context c, AttributeSet attrs) {
		super(c, attrs);

		/* show progress while game is loaded */
		showProgress();
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		// The Handler is created on the thread running the constructor and runs messages on its
		// Looper. That lets the game thread's messages open dialogs and finish the Activity.
		thread = new GameThread(holder, c, new Handler() {
			@Override
			public void handleMessage(final Message m) {
				switch (m.arg1) {
				case END_ACTIVITY:
					/* end Activity */
					Activity a = (Activity) getContext();
					a.finish();
					break;

				case SHOW_SCORE:
					/* show name input dialog */
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext());

					LayoutInflater inflater = (LayoutInflater) GameView.this
							.getContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					alertView = inflater.inflate(R.layout.input_name, null);
					EditText txtName = (EditText) alertView
							.findViewById(R.id.entered_name);
					// For SHOW_SCORE, obj holds the name to prefill as a String and arg2 holds the
					// points.
					txtName.setText((String) m.obj);
					TextView txtMessage = (TextView) alertView
							.findViewById(R.id.message);
					txtMessage.setText("Your result: " + m.arg2 + " points");
					// The score is stored in a field because the OK listener reads it after this
					// message has been handled.
					score = m.arg2;

					builder.setView(alertView);
					builder
							.setCancelable(false)
							.setPositiveButton(
									"OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											DatabaseHelper2 dh = new DatabaseHelper2(
													getContext());
											EditText txtName = (EditText) GameView.this.alertView
													.findViewById(R.id.entered_name);

											/* save entered name to preferences */
											SharedPreferences settings = getContext()
													.getSharedPreferences(
															MenuActivity.PREFS_NAME,
															0);
											SharedPreferences.Editor editor = settings
													.edit();
											editor.putString("saved_name",
													txtName.getText().toString());
											editor.commit();

											/* add score to database */
											dh
													.addScore(txtName.getText()
															.toString(),
															score);

											Activity a = (Activity) getContext();
											/*
											 * end thread, so due to
											 * interruption whole game can be
											 * closed
											 */
											thread.setState(GameThread.STATE_PAUSED);
											// join blocks the calling thread until GameThread's
											// run returns.
											try {
												thread.join();
											} catch (Exception e) {
												Log.w("KKEK", e);
											}
											/* cancel progress so it wont show */
											progressDialog.dismiss();

											/* end activity on UI thread */
											a.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// This is the view's own finish, which finishes the
													// hosting Activity.
													finish();
												}
											});

										}

									});
					AlertDialog alert = builder.create();
					alert.show();
					break;
				case SHOW_PROGRESS_DIALOG:
					showProgress();
					break;
				case HIDE_PROGRESS_DIALOG:
					hideProgress();
					break;
				}
			}

		});
		setFocusable(true);
	}

	/**
	 * end Activity
	 */
	private void finish() {
		/* finish activity */
		Activity a = (Activity) getContext();
		a.finish();
	}

	/**
	 * display progress dialog
	 */
	private void showProgress() {
		/* create progress dialog if it does not exist */
		if (progressDialog == null) {
			// ProgressDialog.show already displays the dialog. The single instance is reused by
			// later show and hide calls.
			progressDialog = ProgressDialog.show(getContext(), "",
					"Loading. Please wait...", true);
		}
		progressDialog.show();
	}

	/**
	 * hide progress dialog
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			// hide keeps the dialog for reuse by showProgress, unlike dismiss.
			progressDialog.hide();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		thread.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		showProgress();
		// While the thread is running, the holder is not replaced and no thread is started.
		if (thread.getThreadState() != GameThread.STATE_RUNNING) {
			thread.setSurfaceHolder(holder);
			if (!thread.isStarted())
				thread.start();
			else {
				/* thread was stopped, restart it */
				thread.interrupt();
				try {
					thread.join();
				} catch (Exception e) {
					Log.w("LLOOOOOO", "join failed");
				}
				/* a finished thread cannot be restarted, run a copy of it */
				thread = thread.copy();
				// The copy is set running before it starts.
				thread.setState(GameThread.STATE_RUNNING);
				thread.start();
			}

		}

		/* hide progress dialog */
		hideProgress();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// we have to tell thread to shut down & wait for it to finish
		try {
			// Any exception from setState or join is ignored, so surface teardown goes on.
			thread.setState(GameThread.STATE_FINISHED);
			thread.join();
		} catch (Exception retry) {
		}
	}

	/** Handles pause of game */
	public void pause() {
		// The constructor always creates progressDialog through showProgress, so it is non-null
		// here.
		progressDialog.cancel();
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {

		thread.touched(me);
		// Returning true consumes every touch event on this view.
		return true;
	}
	

	public GameThread getThread() {
		return thread;
	}
}
