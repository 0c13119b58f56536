// Stand-in for the pattern-lock view library, which no registry serves: written from this app's callers.
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/** Callbacks from {@link PatternLockView}; each list passed is a copy the listener may keep. */
public interface PatternLockViewListener {

    /** Drawing started. */
    void a();

    /** A dot was added; the pattern so far. */
    void a(List<PatternLockView.Dot> progressPattern);

    /** The pattern was cleared. */
    void b();

    /** Drawing finished with a non-empty pattern. */
    void b(List<PatternLockView.Dot> pattern);
}
