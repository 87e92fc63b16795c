package eu.beltavel.globechallenge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

public class ResultAnimation
{
	/**
	 * Alpha runs up and then down in steps of 20.
	 */
	private static final int APPEARING = 1;                // Color of bitmap must be getting from transparent to opaque
	private static final int DISAPPEARING = 2;             // Color of bitmap must be getting from opaque to transparent

	private Bitmap bitmap;                                 // Bitmap which will be color-interpolated
	private Paint paint;                                   // It is used to modify bitmap colors. In our case we modify only alpha.
	private int alpha;                                     // Value of alpha
	private int stage;                                     // Actual stage of animation.
	private boolean finished;                              // Was animation finished? 
	
	public ResultAnimation(Bitmap image)
	{
		alpha = 0;
		bitmap = image;
		stage = APPEARING;
		finished = false;
		paint = new Paint();
		// Starting at alpha 0 means drawing before the first update shows nothing.
		paint.setAlpha(alpha);
	}
	
	public boolean isFinished()
	{
		return finished;
	}
	
	public void setAlpha(int alpha)
	{
		// A finished animation is in DISAPPEARING, so it restarts; a call during APPEARING is
		// ignored. The paint keeps its old alpha until the next update.
		if (stage != APPEARING)  // Restart only when the animation is not already appearing
		{
			finished = false;
			stage = APPEARING;
			this.alpha = alpha;
		}
	}
	
	public void updateAlpha() // Checking if alpha is in correct range and, if so, modifying it
	{
		if (!finished)
		{
			if (stage == APPEARING)
			{
				alpha += 20;
				// From 0: 20..240 over 12 calls, then 260 flips the stage and the same call drops
				// to 240. Then 220..0, and the 26th call finishes.
				if (alpha > 255)
				{
					stage = DISAPPEARING;
				}
				else
				{
					paint.setAlpha(alpha);
				}
			}
			if (stage == DISAPPEARING)
			{
				alpha -= 20;
				if (alpha < 0)
				{
					finished = true;
				}
				else
				{
					paint.setAlpha(alpha);
				}
			}
		}
	}
	
	// Drawing bitmap to given place
	public void drawToPosition(Canvas canvas, Point pos)
	{
		// Integer halves center the bitmap on pos.
		canvas.drawBitmap(bitmap, pos.x - bitmap.getWidth()/2, pos.y - bitmap.getHeight()/2, paint);
	}	
}
