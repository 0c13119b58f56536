package com.andrognito.rx.event;

import com.andrognito.patternlockview.PatternLockView;

import java.util.ArrayList;
import java.util.List;

public abstract class PatternEvent {

	protected List<PatternLockView.a_2> pattern;

	protected PatternEvent(List<PatternLockView.a_2> pattern) {
		this.pattern = pattern;
	}

	public List<PatternLockView.a_2> getPattern() {
		if (pattern == null)
			return new ArrayList<>();
		return new ArrayList<>(pattern);
	}
}
