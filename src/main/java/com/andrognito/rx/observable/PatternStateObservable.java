package com.andrognito.rx.observable;

import a.a.a.a_2;
import a.a.b_2;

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
	protected void registerListener(b_2<? super PatternStateEvent> observer) {
		PatternStateListener listener = new PatternStateListener(view, observer);
		observer.a(listener);
		view.a(listener);
	}

	@Override
	protected void b(b_2<? super PatternStateEvent> observer) {
		registerListener(observer);
		if (emitInitialState) {
			observer.a(new PatternStateEvent(0,
					view.getPattern()));
		}
	}

	private static final class PatternStateListener extends a_2
			implements
				com.andrognito.patternlockview.a.a_2 {

		private final PatternLockView view;
		private final b_2<? super PatternStateEvent> observer;

		PatternStateListener(PatternLockView view,
				b_2<? super PatternStateEvent> observer) {
			this.view = view;
			this.observer = observer;
		}

		@Override
		public void a() {
			if (!d()) {
				observer.a(new PatternStateEvent(
						0, null));
			}
		}

		@Override
		public void a(List<PatternLockView.a_2> pattern) {
			if (!d()) {
				observer.a(new PatternStateEvent(
						1, pattern));
			}
		}

		@Override
		public void b() {
			if (!d()) {
				observer.a(new PatternStateEvent(
						3, null));
			}
		}

		@Override
		public void b(List<PatternLockView.a_2> pattern) {
			if (!d()) {
				observer.a(new PatternStateEvent(
						2, pattern));
			}
		}

		@Override
		protected void c() {
			view.b(this);
		}
	}
}
