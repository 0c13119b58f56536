/*
 * Observable that emits one event each time the user finishes drawing a pattern on the view. Each
 * subscription builds its own listener, and that listener is also the Disposable handed to the
 * observer; disposing it removes the listener from the view. The listener ignores start, progress
 * and clear callbacks, and after disposal it drops completion callbacks too.
 */
package com.andrognito.rx.observable;

import io.reactivex.android.MainThreadDisposable;
import io.reactivex.Observer;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.rx.event.PatternCompleteEvent;

import java.util.List;

public class PatternCompleteObservable
		extends
			BasePatternLockObservable<PatternCompleteEvent> {

	public PatternCompleteObservable(PatternLockView view,
			boolean emitInitialState) {
		super(view, emitInitialState);
	}

	@Override
	protected void registerListener(Observer<? super PatternCompleteEvent> observer) {
		PatternCompleteListener listener = new PatternCompleteListener(view, observer);
		// onSubscribe is called before the listener is attached, so the observer holds its
		// Disposable before any event can arrive.
		observer.onSubscribe(listener);
		view.addPatternLockListener(listener);
	}

	@Override
	protected void subscribeActual(Observer<? super PatternCompleteEvent> observer) {
		registerListener(observer);
		if (emitInitialState) {
			observer.onNext(new PatternCompleteEvent(view.getPattern()));
		}
	}

	private static final class PatternCompleteListener extends MainThreadDisposable
			implements
				com.andrognito.patternlockview.listener.PatternLockViewListener {

		private final PatternLockView view;
		private final Observer<? super PatternCompleteEvent> observer;

		PatternCompleteListener(PatternLockView view,
				Observer<? super PatternCompleteEvent> observer) {
			this.view = view;
			this.observer = observer;
		}

		@Override
		public void onStarted() {
			// no-op
		}

		@Override
		public void onProgress(List<PatternLockView.Dot> pattern) {
			// no-op
		}

		@Override
		public void onCleared() {
			// no-op
		}

		@Override
		public void onComplete(List<PatternLockView.Dot> pattern) {
			if (!isDisposed()) {
				observer.onNext(new PatternCompleteEvent(pattern));
			}
		}

		@Override
		protected void onDispose() {
			// MainThreadDisposable runs onDispose on the main thread, so the view's listener list
			// is changed from that thread even when disposal starts elsewhere.
			view.removePatternLockListener(this);
		}
	}
}
