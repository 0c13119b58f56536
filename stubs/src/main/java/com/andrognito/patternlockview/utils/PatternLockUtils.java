// Stand-in for the pattern-lock view library, which no registry serves: written from this app's callers.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    private PatternLockUtils() {
    }

    /** The pattern as a string of dot ids, e.g. the top row of a 3x3 grid, left to right, is "012". */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder sb = new StringBuilder();
        // The view argument is never read here: ids come from each dot's own grid size, where the
        // library uses the view's dot count.
        for (PatternLockView.Dot dot : pattern) {
            sb.append(dot.getId());
        }
        return sb.toString();
    }
}
