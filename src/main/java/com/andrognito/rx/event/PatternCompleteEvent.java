/*
 * Event carrying the dots of a finished pattern; the base class supplies the copy-on-read list.
 */
package com.andrognito.rx.event;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternCompleteEvent extends PatternEvent {

	public PatternCompleteEvent(List<PatternLockView.Dot> pattern) {
		super(pattern);
	}
}
