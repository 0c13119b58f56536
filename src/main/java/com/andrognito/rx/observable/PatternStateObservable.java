/*
 * Observable that turns every pattern callback of the view into a PatternStateEvent with an int
 * type code: 0 on start, 1 for each progress step, 2 on completion and 3 on clear. Start and clear
 * events carry a null pattern, which getPattern turns into an empty list. Subscriptions work as in
 * the completion-only observable: one listener per observer, handed over as its Disposable and
 * removed from the view on dispose.
 */
package com.andrognito.rx.observable;

import io.reactivex.android.MainThreadDisposable;
import io.reactivex.Observer;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.rx.event.PatternStateEvent;

import java.util.List;

public class PatternStateObservable
		extends
			BasePatternLockObservable<PatternStateEvent> {

	public PatternStateObservable(PatternLockView view,
			boolean emitInitialState) {
		super(view, emitInitialState);
	}

	@Override
	protected void registerListener(Observer<? super PatternStateEvent> observer) {
		PatternStateListener listener = new PatternStateListener(view, observer);
		observer.onSubscribe(listener);
		view.addPatternLockListener(listener);
	}

	@Override
	protected void subscribeActual(Observer<? super PatternStateEvent> observer) {
		registerListener(observer);
		// When requested, the current pattern is sent with type 0, the same code a start event
		// uses, right after the listener is attached.
		if (emitInitialState) {
			observer.onNext(new PatternStateEvent(0,
					view.getPattern()));
		}
	}

	private static final class PatternStateListener extends MainThreadDisposable
			implements
				com.andrognito.patternlockview.listener.PatternLockViewListener {

		private final PatternLockView view;
		private final Observer<? super PatternStateEvent> observer;

		PatternStateListener(PatternLockView view,
				Observer<? super PatternStateEvent> observer) {
			this.view = view;
			this.observer = observer;
		}

		@Override
		public void onStarted() {
			if (!isDisposed()) {
				observer.onNext(new PatternStateEvent(
						0, null));
			}
		}

		@Override
		public void onProgress(List<PatternLockView.Dot> pattern) {
			if (!isDisposed()) {
				observer.onNext(new PatternStateEvent(
						1, pattern));
			}
		}

		@Override
		public void onCleared() {
			if (!isDisposed()) {
				observer.onNext(new PatternStateEvent(
						3, null));
			}
		}

		@Override
		public void onComplete(List<PatternLockView.Dot> pattern) {
			if (!isDisposed()) {
				observer.onNext(new PatternStateEvent(
						2, pattern));
			}
		}

		@Override
		protected void onDispose() {
			view.removePatternLockListener(this);
		}
	}
}
