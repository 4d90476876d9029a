// Stand-in for TapTargetView's TapTargetSequence; the registry serves only AndroidX releases,
// whose toolbar targets can't take the support Toolbar this app passes. A small stand-in written
// from this app's calls only: it shows the targets (com.b.a.c) one after another as an overlay
// over the activity; a tap moves to the next, and after the last the overlay is removed.
package com.b.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * This sequence takes no listener and no continue-on-cancel setting, so callers are never told
 * when it finishes or is cancelled, unlike the library's sequence, which reports each step, the
 * finish and a cancel.
 */
public class d {
    private final Activity activity;
    private final List<c> targets = new ArrayList<>();
    private int index = -1;
    private Overlay overlay;

    public d(Activity activity) {
        this.activity = activity;
    }

    /** Adds targets. */
    public d a(List<c> targets) {
        this.targets.addAll(targets);
        return this;
    }

    /** Adds one target. */
    public d a(c target) {
        targets.add(target);
        return this;
    }

    /** Starts: shows the first target. */
    public void a() {
        if (activity != null) {
            showNext();
        }
    }

    /** Removes the current overlay and shows the next target that has a view, if any. */
    private void showNext() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (overlay != null) {
            decor.removeView(overlay);
            overlay = null;
        }
        index++;
        while (index < targets.size() && targets.get(index).view == null) {
            index++;
        }
        if (index < targets.size()) {
            overlay = new Overlay(activity, targets.get(index));
            decor.addView(overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Dims the screen and circles one target, with its title and description. */
    private class Overlay extends View {
        private final c target;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float centerX;
        private float centerY;
        private float outerRadius;

        Overlay(Context context, c target) {
            super(context);
            this.target = target;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Everything is drawn at once with no animation, whereas the library grows the circles
            // in and pulses the target.
            int[] own = new int[2];
            int[] at = new int[2];
            getLocationInWindow(own);
            target.view.getLocationInWindow(at);
            float left = at[0] - own[0];
            float top = at[1] - own[1];
            centerX = left + target.view.getWidth() / 2f;
            centerY = top + target.view.getHeight() / 2f;
            float radius = dp(target.targetRadiusDp);
            outerRadius = radius + dp(88);
            int outerColor = color(target.outerCircleColorRes, Color.DKGRAY);

            // The rest of the screen, dimmed.
            paint.setColor(color(target.dimColorRes, Color.BLACK));
            paint.setAlpha(0x99);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

            if (target.drawShadow) {
                paint.setColor(0x40000000);
                canvas.drawCircle(centerX, centerY + dp(4), outerRadius, paint);
            }
            paint.setColor(outerColor);
            paint.setAlpha((int) (target.outerCircleAlpha * 255));
            canvas.drawCircle(centerX, centerY, outerRadius, paint);

            if (!target.transparentTarget) {
                paint.setColor(color(target.targetCircleColorRes, Color.WHITE));
                canvas.drawCircle(centerX, centerY, radius, paint);
            }

            // The target view itself on top, tinted in the outer colour if asked.
            int saved = canvas.save();
            canvas.translate(left, top);
            if (target.tintTarget) {
                Paint tint = new Paint();
                tint.setColorFilter(new PorterDuffColorFilter(outerColor, PorterDuff.Mode.SRC_IN));
                canvas.saveLayer(new RectF(0, 0, target.view.getWidth(), target.view.getHeight()), tint);
            }
            target.view.draw(canvas);
            canvas.restoreToCount(saved);

            drawTexts(canvas, radius);
        }

        /** Title and description below the target circle, or above it if the target is low. */
        private void drawTexts(Canvas canvas, float radius) {
            int textColor = color(target.textColorRes, Color.WHITE);
            int width = Math.max(1, getWidth() - 2 * (int) dp(24));
            StaticLayout title = textLayout(target.title, 20, color(target.titleTextColorRes, textColor), width);
            StaticLayout description = textLayout(target.description, target.descriptionTextSizeSp,
                    color(target.descriptionTextColorRes, textColor), width);
            float height = title.getHeight() + dp(8) + description.getHeight();
            float y = centerY < getHeight() / 2f
                    ? centerY + radius + dp(16)
                    : centerY - radius - dp(16) - height;
            y = Math.max(0, Math.min(y, getHeight() - height));

            canvas.save();
            canvas.translate(dp(24), y);
            title.draw(canvas);
            canvas.translate(0, title.getHeight() + dp(8));
            description.draw(canvas);
            canvas.restore();
        }

        private StaticLayout textLayout(String text, int sizeSp, int color, int width) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(color);
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                    getResources().getDisplayMetrics()));
            return new StaticLayout(text == null ? "" : text, textPaint, width,
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every lifted touch that does not cancel moves to the next target, even one inside
            // the outer circle away from the target; the library moves on only for a tap on the
            // target itself.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float distance = (float) Math.hypot(event.getX() - centerX, event.getY() - centerY);
                if (target.cancelable && distance > outerRadius) {
                    // Ends the sequence: no further target is shown.
                    index = targets.size();
                }
                showNext();
            }
            return true;
        }

        private int color(int colorRes, int fallback) {
            return colorRes != 0 ? ContextCompat.getColor(getContext(), colorRes) : fallback;
        }

        private float dp(int value) {
            return value * getResources().getDisplayMetrics().density;
        }
    }
}
