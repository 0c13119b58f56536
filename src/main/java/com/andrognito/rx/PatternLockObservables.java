/*
 * Static factory methods that check the view is non-null and wrap it in an Observable. One stream
 * carries every drawing state change and the other carries only finished patterns. Neither emits
 * an initial event, because false is always passed.
 */
package com.andrognito.rx;

import io.reactivex.Observable;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.rx.event.PatternCompleteEvent;
import com.andrognito.rx.event.PatternStateEvent;
import com.andrognito.rx.observable.PatternCompleteObservable;
import com.andrognito.rx.observable.PatternStateObservable;
import com.andrognito.rx.util.Preconditions;

public class PatternLockObservables {

	public static Observable<PatternStateEvent> cellEvents(PatternLockView view) {
		Preconditions.checkNotNull(view, "view == null");
		return new PatternStateObservable(view, false);
	}

	public static Observable<PatternCompleteEvent> patternEvents(PatternLockView view) {
		Preconditions.checkNotNull(view, "view == null");
		return new PatternCompleteObservable(view, false);
	}
}
