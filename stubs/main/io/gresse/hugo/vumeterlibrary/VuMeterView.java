/*
 * Stand-in for the VU meter library's VuMeterView, which no registry here serves: three bars that
 * bounce while resumed and stand still once stopped, with only the members the app calls.
 */
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class VuMeterView extends View {

    private final Paint paint = new Paint();

    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar count and the colour are fixed here, and the attributes reach only View; the
        // library's view reads both from the layout.
        paint.setColor(Color.DKGRAY);
    }

    /** Sets the bars moving; the flag, whether to ease in, is not used here. */
    public void resume(boolean animate) {
        Animation bounce = new ScaleAnimation(1f, 1f, 1f, 0.3f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        bounce.setDuration(300);
        bounce.setRepeatCount(Animation.INFINITE);
        bounce.setRepeatMode(Animation.REVERSE);
        startAnimation(bounce);
    }

    /** Stills the bars; the flag, whether to ease out, is not used here. */
    public void stop(boolean animate) {
        clearAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / 5f;
        for (int bar = 0; bar < 3; bar++) {
            float top = getHeight() * (2 - bar) / 4f;
            canvas.drawRect(2 * bar * barWidth, top, (2 * bar + 1) * barWidth, getHeight(), paint);
        }
    }
}
