/*
 * Pattern event that also carries an int type code chosen by the emitting listener; its pattern
 * may be null, and getPattern then returns an empty list.
 */
package com.andrognito.rx.event;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public final class PatternStateEvent extends PatternEvent {

	private final int type;

	public PatternStateEvent(int type, List<PatternLockView.Dot> pattern) {
		super(pattern);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
