/*
 * Turns touches on a 3x3 dot grid into an ordered list of dots and a digit key. ACTION_DOWN clears
 * the shared pattern list and touched array. Each down or move sample then runs touchCell, which
 * appends any new dot under the finger. ACTION_UP adds the last dot and hands the listener a copy
 * of the list with its key. onDraw reads the same state to colour touched dots, join them in order
 * and, while a finger is down, draw a line from the last dot to the finger.
 */
package com.briberel.kpnpass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 grid of dots that the user joins with a finger. When the finger lifts after touching at
 * least one dot, the listener gets the dots in the order they were touched and a key made of
 * their numbers (1 to 9, row by row), so the same drawing always gives the same key.
 */
public class PatternLock extends View {

    private static final int SIZE = 3;

    /**
     * One dot of the grid.
     */
    public static class PatternCell {
        private final int row;
        private final int column;

        PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        int getNumber() {
            // Numbers the dots 1 to 9 row by row: row 1, column 2 gives 1*3+2+1 = 6.
            return row * SIZE + column + 1;
        }
    }

    /**
     * Told of each finished drawing.
     */
    public static class PatternListener {
        /**
         * Does nothing by default, so callers subclass the listener and override this method.
         */
        public void onPatternDetected(List<PatternCell> pattern, String key) {
        }
    }

    private final List<PatternCell> pattern = new ArrayList<>();
    /**
     * Indexed row*SIZE+column, so no dot can enter one drawing twice.
     */
    private final boolean[] touched = new boolean[SIZE * SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PatternListener listener;
    private float fingerX, fingerY;
    private boolean drawing;

    public PatternLock(Context context) {
        this(context, null);
    }

    public PatternLock(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.rgb(40, 110, 200));
        linePaint.setStrokeWidth(12);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    private float centerX(int column) {
        // Centre of the column's third of the width: a width of 300 and column 2 give 300*2.5/3 =
        // 250.
        return getWidth() * (column + 0.5f) / SIZE;
    }

    private float centerY(int row) {
        return getHeight() * (row + 0.5f) / SIZE;
    }

    /** Adds the dot under the finger, if any and not yet in the drawing. */
    private void touchCell(float x, float y) {
        // The hit radius is a ninth of the shorter side, which is under half the dot spacing, so
        // one sample adds at most one dot. In a 300x300 view it is 33.3 around centres at 50, 150
        // and 250.
        float radius = Math.min(getWidth(), getHeight()) / (SIZE * 3f);
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                float dx = x - centerX(column), dy = y - centerY(row);
                if (!touched[row * SIZE + column] && dx * dx + dy * dy <= radius * radius) {
                    touched[row * SIZE + column] = true;
                    pattern.add(new PatternCell(row, column));
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                Arrays.fill(touched, false);
                drawing = true;
                // fall through: the first touch may already be on a dot
            case MotionEvent.ACTION_MOVE:
                // Batched samples between events are checked first and in order, so a quick swipe
                // still records the dots it crossed.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    touchCell(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                touchCell(event.getX(), event.getY());
                fingerX = event.getX();
                fingerY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // The lifting point can rest on a dot that no earlier sample reached, such as the
                // final dot.
                touchCell(event.getX(), event.getY());
                drawing = false;
                // A lift that touched no dot reports nothing. Dots 1, 2, 5 and 9 give the key
                // "1259".
                if (!pattern.isEmpty() && listener != null) {
                    StringBuilder key = new StringBuilder();
                    for (PatternCell cell : pattern) {
                        key.append(cell.getNumber());
                    }
                    // The listener gets a copy, so clearing the list on the next ACTION_DOWN
                    // leaves what it holds unchanged.
                    listener.onPatternDetected(new ArrayList<>(pattern), key.toString());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends the trailing line but reports nothing, and the touched dots stay
                // shown.
                drawing = false;
                break;
            default:
                // Other actions are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn dots use a 24th of the shorter side, smaller than the hit radius in touchCell.
        float radius = Math.min(getWidth(), getHeight()) / (SIZE * 8f);
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                dotPaint.setColor(touched[row * SIZE + column] ? Color.rgb(40, 110, 200) : Color.GRAY);
                canvas.drawCircle(centerX(column), centerY(row), radius, dotPaint);
            }
        }
        for (int i = 1; i < pattern.size(); i++) {
            PatternCell from = pattern.get(i - 1), to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), linePaint);
        }
        // The line to the finger appears only while drawing, from the last dot added.
        if (drawing && !pattern.isEmpty()) {
            PatternCell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), fingerX, fingerY, linePaint);
        }
    }
}
