// Stand-in for PhotoView, which no registry serves in a fitting release.
// A small stand-in written from this app's calls only: an ImageView that fits its image, zooms
// with two fingers, pans while zoomed, reports flings, and resets its zoom through getAttacher().g().
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class PhotoView extends AppCompatImageView {

    /** Called on a fling; returns true if it consumed it. */
    public interface OnSingleFlingListener {
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    /** Holds the zoom of a PhotoView. */
    public class Attacher {
        /**
         * The library's default maximum scale is 3, not 4, and it also zooms by double tap, which
         * this stub does not handle.
         */
        private static final float MAX_SCALE = 4f;
        private final Matrix zoom = new Matrix();

        /** Resets the zoom, so the whole image fits the view again. */
        public void g() {
            zoom.reset();
            updateMatrix();
        }

        private float scale() {
            float[] values = new float[9];
            zoom.getValues(values);
            return values[Matrix.MSCALE_X];
        }

        private void scaleBy(float factor, float focusX, float focusY) {
            float target = Math.max(1f, Math.min(MAX_SCALE, scale() * factor));
            if (target == 1f) {
                zoom.reset();
            } else {
                factor = target / scale();
                zoom.postScale(factor, factor, focusX, focusY);
            }
            updateMatrix();
        }

        private void panBy(float dx, float dy) {
            if (scale() > 1f) {
                // No bounds check: panning can move the image off the view, whereas the library
                // keeps the zoomed image's edges from moving inside the view.
                zoom.postTranslate(dx, dy);
                updateMatrix();
            }
        }
    }

    private final Attacher attacher = new Attacher();
    private OnSingleFlingListener flingListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                attacher.scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                attacher.panBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings reach the listener at any zoom here; the library passes them on only when
                // the image is not zoomed in and just one finger flung.
                return flingListener != null && flingListener.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    public Attacher getAttacher() {
        return attacher;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        flingListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    /** Fits the image into the view (centred), then applies the zoom. */
    private void updateMatrix() {
        // Also called from the super constructor, before the fields are set.
        if (attacher == null) {
            return;
        }
        Matrix matrix = new Matrix();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            matrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(getPaddingLeft(), getPaddingTop(),
                            getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()),
                    Matrix.ScaleToFit.CENTER);
        }
        matrix.postConcat(attacher.zoom);
        setImageMatrix(matrix);
    }
}
