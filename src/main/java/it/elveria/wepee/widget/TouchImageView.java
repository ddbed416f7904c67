/*
 * Shows a picture through one Matrix that holds the fit-to-view transform plus every pinch and
 * drag; zoom tracks the pinch scale relative to that fit. setZoom rebuilds the matrix from
 * scratch, and onSizeChanged calls it because the fit depends on the view's size. onTouchEvent
 * feeds every event to the scale detector first, then lets a single finger pan.
 */
package it.elveria.wepee.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that a person zooms with two fingers and pans with one. At zoom 1 the picture fits
 * the view, centred.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float zoom = 1f;
	private float lastX, lastY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the total zoom to 1..MAX_ZOOM and turns it back into a step: at zoom 3, a
				// gesture factor of 2 asks for 6, which is clamped to 4, so the step is 4/3 and
				// zoom ends at 4.
				float factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	/**
	 * Fits the picture to the view, then scales it by the given factor around the view's centre.
	 */
	public void setZoom(float scale) {
		zoom = scale;
		Drawable d = getDrawable();
		// Before layout, or with no drawable, only the zoom is kept; onSizeChanged applies it once
		// the view has a size.
		if (d == null || getWidth() == 0)
			return;
		// Overwrites the matrix, so earlier pans and pinches are lost.
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
		setImageMatrix(matrix);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setZoom(zoom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			// Updated on every move, even during a pinch, so the first pan afterwards starts where
			// the finger is instead of jumping.
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		return true;
	}
}
