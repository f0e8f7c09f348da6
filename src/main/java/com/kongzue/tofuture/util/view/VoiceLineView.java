/*
 * Draws an animated audio level in one of two modes chosen by the viewMode attribute: a center
 * line with a layered sine wave while active, or bars that scroll rightwards. setVolume only sets
 * a target height. Each frame moves volumeHeight toward that target and then decays it to a floor
 * of 10. onDraw requests the next frame through refresh, so the view keeps redrawing itself.
 */
package com.kongzue.tofuture.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.kongzue.tofuture.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VoiceLineView extends View {
    private final int lineMode = 0;
    private final int barMode = 1;

    private int mode;

    private Paint paint;
    private Paint linePaint;

    private int lineColor = Color.BLACK;
    private int waveColor = Color.BLACK;
    private float lineWidth = 4;
    private int sensitivity = 4;
    private float maxVolume = 100f;

    /**
     * wavePhase shifts the sine by 1.5 radians per tick; volumeHeight is the current amplitude in
     * pixels and climbs only while rising is true and targetHeight is above it.
     */
    private float wavePhase = 0;
    private boolean rising = false;
    private float waveScale = 1f;
    private float volumeHeight = 10f;
    private int waveStep = 1;
    List<Path> wavePaths = null;

    private float targetHeight = 1f;
    /**
     * Read in line mode only: when false just the flat line is drawn. GuideActivity sets it
     * alongside the view's visibility.
     */
    public boolean active = false;
    private long barOffset = 50;
    private float barWidth = 25f;
    private float barGap = 5f;
    private float barThickness = 4f;
    private List<Rect> barRects;

    public VoiceLineView(Context context) {
        this(context, null);
    }


    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public VoiceLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.voiceView);

        mode = arr.getInt(R.styleable.voiceView_viewMode, 0);
        waveColor = arr.getColor(R.styleable.voiceView_waveColor, Color.BLACK);
        maxVolume = arr.getFloat(R.styleable.voiceView_maxVolume, 100f);

        sensitivity = arr.getInt(R.styleable.voiceView_sensitivity, 4);

        if (mode == barMode) {
            barWidth = arr.getDimension(R.styleable.voiceView_barWidth, 25f);
            barGap = arr.getDimension(R.styleable.voiceView_barGap, 5f);
            barThickness = arr.getDimension(R.styleable.voiceView_barThickness, 4f);
        } else {
            lineColor = arr.getColor(R.styleable.voiceView_lineColor, Color.BLACK);
            lineWidth = arr.getDimension(R.styleable.voiceView_lineWidth, 4f);

            tickInterval = arr.getInt(R.styleable.voiceView_tickInterval, 90);
            waveStep = arr.getInt(R.styleable.voiceView_waveStep, 1);

            // Twenty paths are drawn as stacked copies of the wave with different amplitudes and
            // opacities; they exist only in line mode.
            wavePaths = new ArrayList<Path>(20);

            for (int i = 0; i < 20; i++) {
                wavePaths.add(new Path());
            }

        }

        arr.recycle();
    }

    private void drawLine(Canvas canvas) {
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setColor(lineColor);
            linePaint.setAntiAlias(true);
        }

        canvas.save();
        canvas.drawRect(0, getHeight() / 2 - lineWidth / 2, getWidth(), getHeight() / 2 + lineWidth / 2, linePaint);
        canvas.restore();
    }

    private long lastTickTime = 0;
    private int tickInterval = 90;

    /**
     * Returns early unless more than tickInterval ms have passed, so wave speed does not depend on
     * how often onDraw runs. At height 200 the step is 200 / 30 = 6 in integer math. A volume
     * rising from 10 to a target of 30 goes 16, 22, 28, 34, then rising drops and each tick
     * subtracts 6 until it is pinned at 10.
     */
    private void advanceWave() {
        if (lastTickTime == 0) {
            lastTickTime = System.currentTimeMillis();
            wavePhase += 1.5;
        } else {
            if (System.currentTimeMillis() - lastTickTime > tickInterval) {
                lastTickTime = System.currentTimeMillis();
                wavePhase += 1.5;
            } else {
                return;
            }
        }

        if (volumeHeight < targetHeight && rising) {
            volumeHeight += getHeight() / 30;
        } else {
            rising = false;
            if (volumeHeight <= 10f) {
                volumeHeight = 10f;
            } else {
                if (volumeHeight < getHeight() / 30) {
                    volumeHeight -= getHeight() / 60;
                } else {
                    volumeHeight -= getHeight() / 30;
                }
            }
        }
    }


    private void drawWave(Canvas canvas) {
        advanceWave();

        if (paint == null) {
            paint = new Paint();
            paint.setColor(waveColor);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
        }

        canvas.save();
        float x;
        float y;
        int height = getHeight() / 2;
        for (int i = 0; i < wavePaths.size(); i++) {
            wavePaths.get(i).reset();
            wavePaths.get(i).moveTo(0, getHeight() / 2);
        }
        for (x = getWidth() - 1; x >= 0; x -= waveStep) {
            // waveScale is 4·v·(x/w)·(1 − x/w), a parabola that is 0 at both edges and equals
            // volumeHeight v at the middle; w 400, v 30, x 100 gives 30 − 7.5 = 22.5.
            waveScale = 4 * volumeHeight * x / getWidth() - 4 * volumeHeight * x * x / getWidth() / getWidth();
            for (int i = 1; i <= wavePaths.size(); i++) {
                y = (float) Math.sin((x - Math.pow(1.22, i)) * Math.PI / 180f
                        - wavePhase) * waveScale;
                // The offset works out to y·(2i − 15)/20 with 20 paths: entry 0 is flipped at 0.65
                // of the amplitude, entries 6 and 7 stay near the line, and entry 19 swings 1.25
                // times y.
                wavePaths.get(i - 1).lineTo(x, i * 2 * y / wavePaths.size() - 15 * y / wavePaths.size() + height);
            }
        }

        for (int i = 0; i < wavePaths.size(); i++) {
            // The last, widest path is fully opaque; the others get 130·i/20, so entry 0 gets
            // alpha 0 and the check below skips it.
            if (i == wavePaths.size() - 1) {
                paint.setAlpha(0xFF);
            } else {
                paint.setAlpha(130 * i / wavePaths.size());
            }
            if (paint.getAlpha() > 0) {
                canvas.drawPath(wavePaths.get(i), paint);
            }
        }

        canvas.restore();
    }

    private void advanceBars() {
        barOffset += 6;

        if (volumeHeight < targetHeight && rising) {
            volumeHeight += getHeight() / 30;
        } else {
            rising = false;
            if (volumeHeight <= 10f) {
                volumeHeight = 10f;
            } else {
                if (volumeHeight < getHeight() / 30) {
                    volumeHeight -= getHeight() / 60;
                } else {
                    volumeHeight -= getHeight() / 30;
                }
            }
        }
    }

    private void drawBars(Canvas canvas) {
        if (paint == null) {
            paint = new Paint();
            paint.setColor(waveColor);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(2f);
        }

        if (barRects == null) {
            barRects = new LinkedList<Rect>();
        }

        int unit = (int) (barGap + barWidth);

        // With the 6-pixel step and the default unit of 30, the remainder drops below 6 once per
        // unit of travel, adding one bar each time; starting from 50, the first bar comes at
        // offset 62.
        if ((barOffset % unit) < 6) {
            // At offset 62 with unit 30, left = −25 − 10 − 62 + 2 = −95 and right = −70, which the
            // translate by 62 puts at −33 to −8, just off the left edge. The height is
            // barThickness plus volumeHeight, or barThickness alone at the floor of 10.
            Rect r = new Rect((int) (-barWidth - 10 - barOffset + barOffset % unit),
                    (int) (getHeight() / 2 - barThickness / 2 - (volumeHeight == 10f ? 0 : volumeHeight / 2)),
                    (int) (-10 - barOffset + barOffset % unit),
                    (int) (getHeight() / 2 + barThickness / 2 + (volumeHeight == 10f ? 0 : volumeHeight / 2)));

            // The oldest bars sit at the head of the list and furthest right, so one is dropped
            // once the list holds more than width / unit + 2 bars.
            if (barRects.size() > (getWidth() / (barGap + barWidth) + 2)) {
                barRects.remove(0);
            }

            barRects.add(r);
        }

        // Translating by the growing barOffset moves every stored bar 6 pixels right per frame
        // without changing the rects.
        canvas.translate(barOffset, 0);

        for (int i = barRects.size() - 1; i >= 0; i--) {
            canvas.drawRect(barRects.get(i), paint);
        }

        advanceBars();
    }

    /**
     * Called from every onDraw: bar mode waits 30 ms between frames, while line mode invalidates
     * at once and relies on advanceWave's time check for pacing.
     */
    public void refresh() {
        if (mode == barMode) {
            postInvalidateDelayed(30);
        } else {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mode == barMode) {
            drawBars(canvas);
        } else {
            drawLine(canvas);
            if (active) {
                drawWave(canvas);
            }
        }

        refresh();
    }

    public void setVolume(int volume) {
        // Volumes at or below maxVolume·sensitivity/25 (16 with defaults) are ignored while the
        // height keeps decaying. Otherwise the target is half the view height scaled by
        // volume/maxVolume: height 200 and volume 30 give 200·30/2/100 = 30.
        if (volume > (maxVolume * sensitivity / 25f)) {
            rising = true;
            targetHeight = getHeight() * volume / 2 / maxVolume;
        }
    }
}
