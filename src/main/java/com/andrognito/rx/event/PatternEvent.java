/*
 * Base for pattern events: it stores the dot list as given and hands out fresh copies of it.
 */
package com.andrognito.rx.event;

import com.andrognito.patternlockview.PatternLockView;

import java.util.ArrayList;
import java.util.List;

public abstract class PatternEvent {

	protected List<PatternLockView.Dot> pattern;

	protected PatternEvent(List<PatternLockView.Dot> pattern) {
		this.pattern = pattern;
	}

	/**
	 * Builds a new list on every call, empty when no pattern was given, so changes to the returned
	 * list never reach the stored field.
	 */
	public List<PatternLockView.Dot> getPattern() {
		if (pattern == null)
			return new ArrayList<>();
		return new ArrayList<>(pattern);
	}
}
