/*
 * Shared base for the view-backed Observables. It stores the view and whether a new subscription
 * should at once emit the view's current pattern. It also declares registerListener, which
 * subclasses call from subscribeActual to attach a listener that doubles as the subscription's
 * Disposable.
 */
package com.andrognito.rx.observable;

import io.reactivex.Observable;
import io.reactivex.Observer;

import com.andrognito.patternlockview.PatternLockView;

/**
 * This is the basic class for all Observables to retrieve events from
 * {@link PatternLockView}
 */
public abstract class BasePatternLockObservable<BasePatternLockEvent>
		extends Observable<BasePatternLockEvent> {

	protected PatternLockView view;
	protected boolean emitInitialState;

	protected BasePatternLockObservable(PatternLockView view,
			boolean emitInitialState) {
		this.view = view;
		this.emitInitialState = emitInitialState;
	}

	protected abstract void registerListener(final Observer<? super BasePatternLockEvent> observer);
}
