/*
 * Drives and inspects screens in Robolectric tests the way a person would: a one-finger stroke
 * goes into a pattern view, the intent an activity fired becomes the next running activity, and
 * the visible text or a PNG of a view tree is read back. The calls share no state. Each works only
 * on the view or activity it is given, which must already be laid out for sizes and touch points
 * to be real.
 */
package com.evdalio.codeweavers.carsecuregold;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** What a person does and sees: touches, the screen that opens next, texts and screenshots. */
public class Screens {

    /** Draws a pattern through the given dots (row * 3 + column) with one finger. */
    public static void draw(PatternLockView view, int... dots) {
        float cellWidth = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float cellHeight = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long time = SystemClock.uptimeMillis();
        // The loop runs one step past the last dot, so the final event is an UP on the last dot:
        // dots {0, 4, 8} give DOWN at 0, MOVE at 4, MOVE at 8, UP at 8. With no dots the index is
        // -1 and the array read throws.
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            // A dot's column is dot % 3 and its row is dot / 3, and the point is the cell's
            // centre: in a 300x300 view without padding, dot 5 lands at (250, 150).
            float x = view.getPaddingLeft() + (dot % 3 + 0.5f) * cellWidth;
            float y = view.getPaddingTop() + (dot / 3 + 0.5f) * cellHeight;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Opens the activity that the given one started, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Takes the next started intent off Robolectric's queue, so a second call checks the
        // intent after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    public static void texts(View view, List<String> into) {
        // isShown also needs every ancestor to be visible, so text inside a hidden container is
        // skipped; texts are collected depth-first, parents before children.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    public static File screenshot(View root, String name) throws IOException {
        // createBitmap rejects a zero size, so a root that has not been laid out gives a 1x1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
