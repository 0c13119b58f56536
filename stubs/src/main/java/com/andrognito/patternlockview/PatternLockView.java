// Stand-in for the pattern-lock view library, which no registry serves: written from this app's
// callers; plain dots, no animation. Durations, aspect-ratio mode and tactile feedback are only stored.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotCount x dotCount grid. The content area (size minus padding) is split into equal cells; a
 * touch point inside a cell hits that cell's dot, which is drawn at the cell's centre.
 */
public class PatternLockView extends View {

    /** A dot at (row, column); equal to any dot at the same row and column. */
    public static class Dot {
        private final int row, column, dotCount;

        public Dot(int row, int column, int dotCount) {
            this.row = row;
            this.column = column;
            this.dotCount = dotCount;
        }

        public int getRow() { return row; }
        public int getColumn() { return column; }
        /** row * dotCount + column. */
        public int getId() { return row * dotCount + column; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Dot && ((Dot) o).row == row && ((Dot) o).column == column;
        }

        @Override
        public int hashCode() { return 31 * row + column; }
    }

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawing;

    private int dotCount = 3, dotNormalSize, dotSelectedSize, pathWidth, aspectRatio, viewMode;
    private int dotAnimationDuration, pathEndAnimationDuration;
    private int correctStateColor = Color.WHITE, normalStateColor = Color.WHITE, wrongStateColor = Color.RED;
    private boolean aspectRatioEnabled, inStealthMode, tactileFeedbackEnabled = true, inputEnabled = true;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        dotNormalSize = (int) (10 * density);
        dotSelectedSize = (int) (24 * density);
        pathWidth = (int) (3 * density);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Adds a listener. */
    public void addPatternLockListener(PatternLockViewListener listener) { listeners.add(listener); }

    /** Removes a listener. */
    public void removePatternLockListener(PatternLockViewListener listener) { listeners.remove(listener); }

    /** Clears the pattern and tells listeners it was cleared. */
    public void clearPattern() {
        pattern.clear();
        drawing = false;
        for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onCleared();
        invalidate();
    }

    /** A copy of the current pattern. */
    public List<Dot> getPattern() { return new ArrayList<>(pattern); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatioEnabled && aspectRatio == 2) { // height follows width, within the parent's limits
            setMeasuredDimension(getMeasuredWidth(), resolveSize(getMeasuredWidth(), heightMeasureSpec));
        }
    }

    private float cellWidth() { return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) dotCount; }
    private float cellHeight() { return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) dotCount; }
    private float centreX(int column) { return getPaddingLeft() + (column + 0.5f) * cellWidth(); }
    private float centreY(int row) { return getPaddingTop() + (row + 0.5f) * cellHeight(); }

    @Override
    protected void onDraw(Canvas canvas) {
        int stateColor = viewMode == 2 ? wrongStateColor : correctStateColor;
        if (!inStealthMode) {
            pathPaint.setColor(stateColor);
            pathPaint.setStrokeWidth(pathWidth);
            for (int i = 1; i < pattern.size(); i++) {
                Dot from = pattern.get(i - 1), to = pattern.get(i);
                canvas.drawLine(centreX(from.column), centreY(from.row), centreX(to.column), centreY(to.row), pathPaint);
            }
        }
        for (int row = 0; row < dotCount; row++) {
            for (int col = 0; col < dotCount; col++) {
                boolean selected = !inStealthMode && pattern.contains(new Dot(row, col, dotCount));
                dotPaint.setColor(selected ? stateColor : normalStateColor);
                canvas.drawCircle(centreX(col), centreY(row), (selected ? dotSelectedSize : dotNormalSize) / 2f, dotPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !inputEnabled) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: // a new drawing: old pattern dropped without a cleared callback
                pattern.clear();
                viewMode = 0;
                drawing = true;
                for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onStarted();
                addDotAt(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    for (int i = 0; i < event.getHistorySize(); i++) addDotAt(event.getHistoricalX(i), event.getHistoricalY(i));
                    addDotAt(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (drawing && !pattern.isEmpty()) {
                    for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onComplete(getPattern());
                }
                drawing = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                return true;
            default:
                return false;
        }
    }

    /** Adds the dot whose cell holds (x, y), if there is one and it is new, and reports progress. */
    private void addDotAt(float x, float y) {
        // Any point inside a cell hits that cell's dot, and a dot the stroke jumps over is never
        // added. The library instead counts only a zone around each dot's centre and fills in a
        // skipped middle dot, so drawing 0 then 2 gives "02" here but "012" there.
        float dx = x - getPaddingLeft(), dy = y - getPaddingTop(), cw = cellWidth(), ch = cellHeight();
        if (cw <= 0 || ch <= 0 || dx < 0 || dy < 0) return;
        int col = (int) (dx / cw), row = (int) (dy / ch);
        if (col >= dotCount || row >= dotCount) return;
        Dot dot = new Dot(row, col, dotCount);
        if (pattern.contains(dot)) return;
        pattern.add(dot);
        for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onProgress(getPattern());
        invalidate();
    }

    public void setDotCount(int dotCount) { this.dotCount = dotCount; pattern.clear(); drawing = false; invalidate(); }
    public void setDotNormalSize(int dotNormalSize) { this.dotNormalSize = dotNormalSize; invalidate(); }
    public void setDotSelectedSize(int dotSelectedSize) { this.dotSelectedSize = dotSelectedSize; invalidate(); }
    public void setPathWidth(int pathWidth) { this.pathWidth = pathWidth; invalidate(); }
    public void setAspectRatioEnabled(boolean aspectRatioEnabled) { this.aspectRatioEnabled = aspectRatioEnabled; requestLayout(); }
    public void setAspectRatio(int aspectRatio) { this.aspectRatio = aspectRatio; requestLayout(); }
    /** 0 correct, 1 auto-draw (shown as correct), 2 wrong. */
    public void setViewMode(int viewMode) { this.viewMode = viewMode; invalidate(); }
    public void setDotAnimationDuration(int dotAnimationDuration) { this.dotAnimationDuration = dotAnimationDuration; }
    public void setPathEndAnimationDuration(int pathEndAnimationDuration) { this.pathEndAnimationDuration = pathEndAnimationDuration; }
    public void setCorrectStateColor(int correctStateColor) { this.correctStateColor = correctStateColor; invalidate(); }
    public void setNormalStateColor(int normalStateColor) { this.normalStateColor = normalStateColor; invalidate(); }
    public void setWrongStateColor(int wrongStateColor) { this.wrongStateColor = wrongStateColor; invalidate(); }
    public void setInStealthMode(boolean inStealthMode) { this.inStealthMode = inStealthMode; invalidate(); }
    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) { this.tactileFeedbackEnabled = tactileFeedbackEnabled; }
    public void setInputEnabled(boolean inputEnabled) { this.inputEnabled = inputEnabled; }
}
