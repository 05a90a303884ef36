/*
 * Draws a waveform as a row of vertical bars from a byte array of packed 5-bit samples, each bar
 * 2dp wide on a 3dp pitch and up to 55dp tall, centred vertically. onSizeChanged and onLayout
 * record the pixel size, and setPlayedPercent and setSelection turn percentages into pixel
 * positions against that width, so their values are meaningful only once the view has been sized.
 * A bar is painted with excludedPaint when its left edge lies outside the selection, with
 * playedPaint when it lies wholly before the played position, and otherwise with unplayedPaint.
 */
package com.belnelia.ringtonemaker.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.belnelia.ringtonemaker.R;

public class PlayerVisualizerView extends View {

    private byte[] waveform;
    private float playedWidth;

    private float selectionStart = 0;
    private float selectionEnd;
    private int viewWidth;
    private int viewHeight;
    private Paint unplayedPaint;
    private Paint playedPaint;
    private Paint excludedPaint;


    public PlayerVisualizerView(Context context) {
        super(context);
        unplayedPaint = new Paint();
        playedPaint = new Paint();
        excludedPaint = new Paint();
        init();
    }

    public PlayerVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        unplayedPaint = new Paint();
        playedPaint = new Paint();
        excludedPaint = new Paint();
        init();
    }

    private void init() {
        waveform = null;

        unplayedPaint.setStrokeWidth(1f);
        unplayedPaint.setAntiAlias(true);
        unplayedPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorWhite));

        playedPaint.setStrokeWidth(1f);
        playedPaint.setAntiAlias(true);
        playedPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        excludedPaint.setStrokeWidth(1f);
        excludedPaint.setAntiAlias(true);
        excludedPaint.setColor(ContextCompat.getColor(getContext(),R.color.cardview_shadow_start_color));
    }

    public void setPlayedPercent(float percent){
        // Rounds up and clamps to [0, viewWidth]; for example 50 percent of a 301px view gives
        // ceil(150.5) = 151.
        playedWidth = (int) Math.ceil((viewWidth * percent) / 100f);
        if (playedWidth < 0)
            playedWidth = 0;
        else if (playedWidth > viewWidth)
            playedWidth = viewWidth;
        invalidate();
    }

    public void setSelection(float start, float end) {
        // No clamping here, so values outside 0 to 100 place the edges beyond the view.
        selectionEnd = end / 100f * viewWidth;
        selectionStart = start / 100f * viewWidth;
        invalidate();
    }

    public void setWaveform(byte[] waveform) {
        this.waveform = waveform;
        invalidate();
    }

    /**
     * Converts dp to whole pixels, rounding up; at density 2.0, 3dp gives 6px and 2.5dp gives 5px.
     */
    public int dpToPx(float dp){
        if (dp == 0)
            return 0;
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) Math.ceil(dp * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveform == null)
            return;

        if (viewWidth == 0)
            return;
        // number of whole 3dp bars that fit into the view
        float halfWidth = viewWidth / dpToPx(3);
        // Reached when the view is narrower than one 3dp pitch, so there is no bar to draw.
        if (halfWidth <= 0.1f)
            return ;
        // the waveform is packed as 5-bit samples
        int len = (waveform.length * 8) / 5;
        // Samples per bar; position advances by this much for each bar drawn.
        float step = len / halfWidth;
        int centreY = (viewHeight - dpToPx(55)) / 2;
        float position = 0;
        int nextIndex = 0;
        int barIndex = 0;
        for (int i = 0; i < len; i++) {
            // Only the sample whose index equals nextIndex is drawn; the others are skipped when
            // there are more samples than bars.
            if (i == nextIndex) {
                // count how many bars this sample covers
                int repeat = 0;
                int newIndex = nextIndex;
                // Counts bars until the integer part of position moves past this sample. With step
                // 2.5, sample 0 gets one bar and the next samples drawn are 2, then 5. With step
                // 0.4, sample 0 fills three bars before position reaches 1.2.
                while (nextIndex == newIndex) {
                    position += step;
                    newIndex = (int) position;
                    repeat++;
                }
                // Locates the sample's bits: for i = 1, bitPos is 5, so the sample starts at bit 5
                // of byte 0, three bits fit there, and e = 2 bits remain for byte 1.
                int bitPos = i * 5;
                int start = bitPos / 8;
                int shift = bitPos - start * 8;
                int inByteLen = 8 - shift;
                int e = 5 - inByteLen;

                // Takes up to five bits above shift; the mask (2 << (n - 1)) - 1 keeps the n low
                // bits, which also clears sign bits shifted in from a negative byte.
                byte value = (byte) ((waveform[start] >> shift) & ((2 << (Math.min(5, inByteLen) - 1)) - 1));

                // the sample continues in the next byte
                if (e > 0) {
                    // Bits from the first byte become the high part; after e-- the mask (2 << e) -
                    // 1 still keeps the original e low bits of the next byte, e.g. 3 for e = 2.
                    byte high = (byte) (value << e);
                    e--;
                    value = (byte) (high | (waveform[start + 1] & ((2 << e) - 1)));
                }

                for (int j = 0; j < repeat; j++) {
                    int px = dpToPx(3) * barIndex;
                    float left = px;
                    // A value of 31 gives the full 55dp bar and 0 still gives a 1dp bar; every bar
                    // shares the bottom edge centreY + 55dp.
                    float top = dpToPx(55 - Math.max(1, (55 * value) / 31f)) + centreY;
                    float right = px + dpToPx(2);
                    float bottom = centreY + dpToPx(55);
                    // Only the left edge is tested against the selection, so a bar starting inside
                    // it is painted whole even if it extends past selectionEnd.
                    if (left < selectionStart || left > selectionEnd)
                        canvas.drawRect(left, top, right, bottom, excludedPaint);
                    else if (left < playedWidth && px + dpToPx(2f) < playedWidth)
                        canvas.drawRect(left, top, right, bottom, playedPaint);
                    else {
                        canvas.drawRect(left, top, right, bottom, unplayedPaint);
                        // A bar straddling the played position is overdrawn in the played colour
                        // from its left edge up to playedWidth.
                        if (left < playedWidth) {
                            canvas.drawRect(left, top, playedWidth, bottom, playedPaint);
                        }
                    }
                    barIndex++;
                }
                nextIndex = newIndex;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Resetting selectionEnd extends the selection to the right edge after any resize, while
        // selectionStart keeps its old pixel value.
        viewWidth = w;
        viewHeight = h;
        selectionEnd = viewWidth;
    }
}
