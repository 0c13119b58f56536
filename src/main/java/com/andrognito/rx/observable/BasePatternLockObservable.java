package com.andrognito.rx.observable;

import a.a.a_2;
import a.a.b_2;

import com.andrognito.patternlockview.PatternLockView;

/**
 * This is the basic class for all Observables to retrieve events from
 * {@link PatternLockView}
 */
public abstract class BasePatternLockObservable<BasePatternLockEvent>
		extends a_2<BasePatternLockEvent> {

	protected PatternLockView view;
	protected boolean emitInitialState;

	protected BasePatternLockObservable(PatternLockView view,
			boolean emitInitialState) {
		this.view = view;
		this.emitInitialState = emitInitialState;
	}

	protected abstract void registerListener(final b_2<? super BasePatternLockEvent> observer);
}
