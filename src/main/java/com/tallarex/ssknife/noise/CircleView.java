/*
 * Draws a round gauge. A grey arc of 270 degrees starts at 135 degrees (lower left, running
 * clockwise over the top), and a coloured arc over it sweeps the level's share of 140 dB.
 * setDecibel clamps the level and asks for a redraw, and onDraw sizes both arcs from the view's
 * current width and height.
 */
package com.tallarex.ssknife.noise;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring gauge of the sound level: a grey track and an arc whose sweep is the level out of 140 dB,
 * coloured by the same bands as the meter's labels.
 */
public class CircleView extends View {
    private static final float MAX_DECIBEL = 140f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float decibel;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setDecibel(float decibel) {
        // Clamping to 0..140 keeps the sweep between 0 and 270 degrees, so negative or overlong
        // arcs are never drawn.
        this.decibel = Math.max(0f, Math.min(decibel, MAX_DECIBEL));
        invalidate();
    }

    public float getDecibel() {
        return decibel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        paint.setStrokeWidth(stroke);
        // The stroke is centred on the arc's path, so insetting by a full stroke width leaves half
        // a stroke of margin at each edge.
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.parseColor("#949494"));
        canvas.drawArc(bounds, 135, 270, false, paint);
        paint.setColor(Color.parseColor(bandColor(decibel)));
        // For example, 70 dB sweeps 270 * 70 / 140 = 135 degrees, which is half the track.
        canvas.drawArc(bounds, 135, 270 * decibel / MAX_DECIBEL, false, paint);
    }

    /**
     * Each upper bound is inclusive: exactly 60 takes the second band and 60.1 the third, and
     * anything above 115 takes the last.
     */
    private static String bandColor(float db) {
        if (db <= 45) return "#a3d55f";
        if (db <= 60) return "#c5d544";
        if (db <= 80) return "#f9ce1d";
        if (db <= 115) return "#f3862e";
        return "#df2e4e";
    }
}
