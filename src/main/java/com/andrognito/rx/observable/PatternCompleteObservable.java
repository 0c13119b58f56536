package com.andrognito.rx.observable;

import a.a.a.a_2;
import a.a.b_2;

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
	protected void registerListener(b_2<? super PatternCompleteEvent> observer) {
		registerListener(observer);
		if (emitInitialState) {
			observer.a(new PatternCompleteEvent(view.getPattern()));
		}
	}

	@Override
	protected void b(b_2<? super PatternCompleteEvent> observer) {
		PatternCompleteListener listener = new PatternCompleteListener(view, observer);
		observer.a(listener);
		view.a(listener);
	}

	private static final class PatternCompleteListener extends a_2
			implements
				com.andrognito.patternlockview.a.a_2 {

		private final PatternLockView view;
		private final b_2<? super PatternCompleteEvent> observer;

		PatternCompleteListener(PatternLockView view,
				b_2<? super PatternCompleteEvent> observer) {
			this.view = view;
			this.observer = observer;
		}

		@Override
		public void a() {
			// no-op
		}

		@Override
		public void a(List<PatternLockView.a_2> pattern) {
			// no-op
		}

		@Override
		public void b() {
			// no-op
		}

		@Override
		public void b(List<PatternLockView.a_2> pattern) {
			if (!d()) {
				observer.a(new PatternCompleteEvent(pattern));
			}
		}

		@Override
		protected void c() {
			view.b(this);
		}
	}
}
