/*
 * Gives GameView a SurfaceHolder without a device. Every canvas it hands out draws into one Bitmap
 * sized at construction, and posting does nothing. Callbacks are not kept, so a test must call
 * surfaceCreated and surfaceChanged on the view itself.
 */
package eu.beltavel.globechallenge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** Plays the device's part for GameView: a surface whose canvas draws on a Bitmap. */
class BitmapSurfaceHolder implements SurfaceHolder {
	final Bitmap bitmap;

	BitmapSurfaceHolder(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Each call returns a fresh Canvas over the same bitmap, so frames pile up in it; the dirty
	 * rectangle of the other overload is ignored.
	 */
	@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
	@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
	@Override public void unlockCanvasAndPost(Canvas canvas) { }
	@Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
	@Override public Surface getSurface() { return null; }
	@Override public boolean isCreating() { return false; }
	@Override public void addCallback(Callback callback) { }
	@Override public void removeCallback(Callback callback) { }
	@Override public void setType(int type) { }
	@Override public void setFixedSize(int width, int height) { }
	@Override public void setSizeFromLayout() { }
	@Override public void setFormat(int format) { }
	@Override public void setKeepScreenOn(boolean screenOn) { }
}
