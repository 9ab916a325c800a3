/*
 * Keeps only the latest frame: UpdateImage swaps the reference from any thread and asks for a
 * redraw, and onDraw paints whatever is current. Frames that arrive faster than draws are dropped.
 */
package com.drabelix.easyicam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the live picture: VideoWidget hands it each decoded frame from its worker thread, and the
 * newest one is drawn scaled into the whole view on the UI thread.
 */
public class IpcamMonitor extends View {
	private volatile Bitmap mFrame = null;

	public IpcamMonitor(Context context) {
		super(context);
	}

	public IpcamMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void UpdateImage(Bitmap bmp) {
		mFrame = bmp;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap frame = mFrame;
		if (frame != null) {
			// A null source rectangle stretches the whole bitmap over the view, so the frame's
			// aspect ratio is not kept.
			canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
	}
}
