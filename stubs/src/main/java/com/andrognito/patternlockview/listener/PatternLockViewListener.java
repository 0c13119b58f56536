// Stand-in for the pattern-lock view library, which no registry serves: written from this app's callers.
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/** Callbacks from {@link PatternLockView}; each list passed is a copy the listener may keep. */
public interface PatternLockViewListener {

    /** Drawing started. */
    void onStarted();

    /** A dot was added; the pattern so far. */
    void onProgress(List<PatternLockView.Dot> progressPattern);

    /** The pattern was cleared. */
    void onCleared();

    /** Drawing finished with a non-empty pattern. */
    void onComplete(List<PatternLockView.Dot> pattern);
}
