/*
 * A custom View whose single value is set by touch or by SetVolume, always clamped to 0..1. It is
 * drawn as a bar filled from the bottom or the left, with its label and percent.
 */
package loop.relooplite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A fader holding a value from 0 to 1. It lies vertically when it is taller than wide (the mixer)
 * and horizontally otherwise (the event volume fader); a touch moves the value to the finger.
 */
public class fadercontrol extends View {

	float volume = 0.5f;
	String label = "";
	Paint backpaint, fillpaint, textpaint;

	public fadercontrol(Context context) {
		// For views built in code, as the mixer does.
		this(context, null);
	}

	public fadercontrol(Context context, AttributeSet attrs) {
		super(context, attrs);
		backpaint = new Paint();
		backpaint.setColor(Color.DKGRAY);
		fillpaint = new Paint();
		fillpaint.setColor(Color.rgb(228, 155, 18));
		textpaint = new Paint();
		textpaint.setColor(Color.WHITE);
		textpaint.setAntiAlias(true);
		// 14 scaled by screen density, so text is the same physical size on each screen.
		textpaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
	}

	public void setText(String text) {
		label = text;
		invalidate();
	}

	public void SetVolume(float volumein) {
		volume = Math.max(0f, Math.min(1f, volumein));
		invalidate();
	}

	public float GetVolume() {
		return volume;
	}

	boolean isVertical() {
		return getHeight() > getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The top of a vertical fader is 1: on a 160 px fader, a touch at y 40 gives 0.75. Touches
		// past either end are clamped.
		if (isVertical())
			SetVolume(1f - event.getY() / getHeight());
		else
			SetVolume(event.getX() / getWidth());
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		canvas.drawRect(0, 0, w, h, backpaint);
		if (isVertical())
			canvas.drawRect(0, h * (1f - volume), w, h, fillpaint);
		else
			canvas.drawRect(0, 0, w * volume, h, fillpaint);
		// Percent is rounded, so 0.755 shows 76; the baseline sits just below the text height, so
		// the label fits inside the top edge.
		canvas.drawText(label + " " + Math.round(volume * 100), 4, textpaint.getTextSize() + 2, textpaint);
	}
}
