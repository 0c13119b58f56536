/*
 * Exercises the unlock pattern from the launcher through its set, confirm, visibility and remove
 * screens, and the lock screen's use of it. Host has no units, so no device work interferes.
 * Preferences are read and written directly: a pattern is stored as its dot indices in drawing
 * order, for example dots 0, 4, 8, 5 become "0485". Screens.draw enters a drawing on a
 * PatternLockView, and host.idle() after each step runs what the screens posted. Legacy graphics
 * mode lets the shadow canvas count the lines a view draws, which tells a visible path from a
 * hidden one.
 */
package com.evdalio.codeweavers.carsecuregold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.rx.PatternLockObservables;
import com.andrognito.rx.event.PatternCompleteEvent;
import com.andrognito.rx.event.PatternStateEvent;
import com.andrognito.rx.observable.PatternCompleteObservable;
import com.evdalio.codeweavers.carsecuregold.Activities.ApplicationSettingsActivity;
import com.evdalio.codeweavers.carsecuregold.Activities.MainActivity;
import com.evdalio.codeweavers.carsecuregold.Activities.PatternLockSetActivity;
import com.evdalio.codeweavers.carsecuregold.Activities.PatternLockUseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.observers.TestObserver;

/** Setting, confirming, showing, removing and using the unlock pattern, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PatternLockTest {

    /**
     * Created before any activity, so the static flags, including openPatternLock, start cleared.
     */
    private final Host host = new Host();
    private final AppPreferences prefs = new AppPreferences(host.app);

    /**
     * Idles after setup, since the launcher posts its next step instead of running it during
     * creation.
     */
    private PatternLockUseActivity launch() {
        PatternLockUseActivity lock = Robolectric.buildActivity(PatternLockUseActivity.class).setup().get();
        host.idle();
        return lock;
    }

    private static PatternLockView lockView(PatternLockUseActivity lock) {
        return lock.findViewById(R.id.patter_lock_view);
    }

    private static String status(PatternLockUseActivity lock) {
        return ((TextView) lock.findViewById(R.id.text_pattern_lock_use)).getText().toString();
    }

    /** First start: the launcher puts the pattern settings on top. */
    private PatternLockSetActivity firstStart() {
        PatternLockSetActivity set = Screens.follow(launch(), PatternLockSetActivity.class);
        host.idle();
        return set;
    }

    /** Clicks the set card and returns the pattern dialog, laid out. */
    private Dialog openSetDialog(PatternLockSetActivity set) {
        set.findViewById(R.id.set_pattern_lock_cardview_id).performClick();
        // Taken before idling, so this is the dialog the click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        host.idle();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void draw(Dialog dialog, int... dots) {
        Screens.draw((PatternLockView) dialog.findViewById(R.id.pattern_lock_view_set), dots);
        host.idle();
    }

    private void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        host.idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The stored pattern drawn on the launcher, then Application settings, its card and the pattern again. */
    private ActivityController<PatternLockSetActivity> patternSettings() {
        prefs.setPatternLock("0123");
        PatternLockUseActivity lock = launch();
        Screens.draw(lockView(lock), 0, 1, 2, 3);
        MainActivity main = Screens.follow(lock, MainActivity.class);
        host.idle();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.applicatiion_settings));
        ApplicationSettingsActivity settings = Screens.follow(main, ApplicationSettingsActivity.class);
        settings.findViewById(R.id.pattern_lock_settings_card).performClick();
        assertTrue(StaticVariables.openPatternLock);
        lock = Screens.follow(settings, PatternLockUseActivity.class);
        Screens.draw(lockView(lock), 0, 1, 2, 3);
        assertEquals("Correct pattern.", status(lock));
        assertTrue(lock.isFinishing());
        ActivityController<PatternLockSetActivity> set = Robolectric.buildActivity(
                PatternLockSetActivity.class, shadowOf(lock).getNextStartedActivity()).setup();
        host.idle();
        return set;
    }

    /** Lines the view draws: its path, which stealth mode hides. */
    private static int linesDrawn(View view) {
        // The bitmap is the view's size, so the view must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // A path through four dots draws three lines, one between each pair; a hidden path draws
        // none.
        return shadowOf(canvas).getLinePaintHistoryCount();
    }

    @Test
    public void firstStartSetsAndConfirmsPattern() {
        PatternLockSetActivity set = firstStart();
        View removeCard = set.findViewById(R.id.remove_cardview_id);
        // Hidden while no pattern is stored, and shown once one is saved.
        assertEquals(View.INVISIBLE, removeCard.getVisibility());
        Dialog dialog = openSetDialog(set);
        Button setButton = dialog.findViewById(R.id.setButton_pattern_id);
        // The first drawing is checked for length only. SET becomes enabled and, when pressed,
        // switches the dialog to confirm mode with SET disabled.
        draw(dialog, 0, 4, 8, 5);
        assertEquals("Correct pattern!", text(dialog, R.id.text_pattern_set_id));
        assertTrue(setButton.isEnabled());
        press(dialog, R.id.setButton_pattern_id);
        assertEquals("Confirm Pattern!", text(dialog, R.id.text_pattern_set_id));
        assertFalse(setButton.isEnabled());
        // The same dots confirm. The second SET stores them and closes the dialog.
        draw(dialog, 0, 4, 8, 5);
        assertEquals("Your new unlock pattern.", text(dialog, R.id.text_pattern_set_id));
        press(dialog, R.id.setButton_pattern_id);
        assertEquals("0485", prefs.getPatternLock());
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, removeCard.getVisibility());
    }

    @Test
    public void setDialogRejectsShortWrongAndClearedDrawings() {
        PatternLockSetActivity set = firstStart();
        Dialog dialog = openSetDialog(set);
        Button setButton = dialog.findViewById(R.id.setButton_pattern_id);
        // Three dots are too few, and SET stays disabled.
        draw(dialog, 0, 1, 2);
        assertEquals("Connect at least 4 dots.", text(dialog, R.id.text_pattern_set_id));
        assertFalse(setButton.isEnabled());
        // CLEAR after the first drawing starts over: a new first drawing is accepted.
        draw(dialog, 0, 1, 2, 5);
        // After a first drawing the cancel button reads CLEAR and resets the dialog without
        // closing it. It goes back to CANCEL.
        assertEquals("CLEAR", text(dialog, R.id.cancel_pattern_btn_id));
        press(dialog, R.id.cancel_pattern_btn_id);
        assertTrue(dialog.isShowing());
        assertFalse(setButton.isEnabled());
        assertEquals("CANCEL", text(dialog, R.id.cancel_pattern_btn_id));
        draw(dialog, 6, 7, 8, 5);
        press(dialog, R.id.setButton_pattern_id);
        // In confirm mode a different drawing is refused with SET disabled, and the right one is
        // accepted after it.
        draw(dialog, 0, 1, 2, 5);
        assertEquals("Wrong pattern!", text(dialog, R.id.text_pattern_set_id));
        assertFalse(setButton.isEnabled());
        draw(dialog, 6, 7, 8, 5);
        assertEquals("Your new unlock pattern.", text(dialog, R.id.text_pattern_set_id));
        // Once confirmed, the view takes no new drawing that SET would store unconfirmed.
        draw(dialog, 0, 1, 2, 5);
        assertEquals("", prefs.getPatternLock());
        press(dialog, R.id.setButton_pattern_id);
        assertEquals("6785", prefs.getPatternLock());
    }

    @Test
    public void visibilityCardAndSwitchFlipSettingAndLockScreenHidesPath() {
        PatternLockUseActivity visibleLock = launch();
        PatternLockSetActivity set = Screens.follow(visibleLock, PatternLockSetActivity.class);
        host.idle();
        SwitchCompat visibilitySwitch = set.findViewById(R.id.switch_preference_visibility_id);
        assertTrue(visibilitySwitch.isChecked());
        // The card and the switch both flip the same setting and keep each other in step.
        set.findViewById(R.id.pattern_visible_cardview_id).performClick();
        assertFalse(prefs.isVisible());
        assertFalse(visibilitySwitch.isChecked());
        visibilitySwitch.performClick();
        assertTrue(prefs.isVisible());
        assertTrue(visibilitySwitch.isChecked());
        visibilitySwitch.performClick();
        assertFalse(prefs.isVisible());
        assertFalse(visibilitySwitch.isChecked());

        // This lock screen was launched while the path was visible, so it still draws 3 lines. The
        // one launched after the change hides the path yet still checks the drawing.
        Screens.draw(lockView(visibleLock), 0, 1, 2, 5);
        assertEquals(3, linesDrawn(lockView(visibleLock)));
        PatternLockUseActivity stealthLock = launch();
        Screens.draw(lockView(stealthLock), 0, 1, 2, 5);
        assertEquals("Wrong Pattern!", status(stealthLock));
        assertEquals(0, linesDrawn(lockView(stealthLock)));
    }

    @Test
    public void removeCardAsksThenRemovesOnYesOnly() {
        PatternLockSetActivity set = patternSettings().get();
        View removeCard = set.findViewById(R.id.remove_cardview_id);
        assertEquals(View.VISIBLE, removeCard.getVisibility());
        // The click only asks. The dialog's texts are gathered from its whole decor view, so the
        // assertion lists them if the title is missing.
        removeCard.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        host.idle();
        List<String> texts = new ArrayList<>();
        Screens.texts(ask.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Remove Pattern!"));
        // The negative button leaves pattern and card as they are; only the positive button clears
        // the pattern and hides the card.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertEquals("0123", prefs.getPatternLock());
        assertEquals(View.VISIBLE, removeCard.getVisibility());
        removeCard.performClick();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        host.idle();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("", prefs.getPatternLock());
        assertEquals(View.INVISIBLE, removeCard.getVisibility());
    }

    @Test
    public void lockScreenUnlocksOnlyWithStoredPattern() {
        prefs.setPatternLock("0123");
        PatternLockUseActivity lock = launch();
        // Both a prefix and a longer drawing that starts with the stored dots are wrong, and
        // neither starts an activity nor finishes the lock.
        Screens.draw(lockView(lock), 0, 1, 2);
        assertEquals("Wrong Pattern!", status(lock));
        Screens.draw(lockView(lock), 0, 1, 2, 3, 4);
        assertEquals("Wrong Pattern!", status(lock));
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertFalse(lock.isFinishing());
        Screens.draw(lockView(lock), 0, 1, 2, 3);
        assertEquals("Correct pattern.", status(lock));
        Screens.follow(lock, MainActivity.class);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void applicationSettingsReachPatternSettingsUntilLeft() {
        ActivityController<PatternLockSetActivity> set = patternSettings();
        // The flag stays set while pattern settings are open and is cleared only when they are
        // destroyed. After that, the launcher with the right pattern leads to MainActivity again.
        assertTrue(StaticVariables.openPatternLock);
        set.pause().stop().destroy();
        assertFalse(StaticVariables.openPatternLock);
        PatternLockUseActivity lock = launch();
        Screens.draw(lockView(lock), 0, 1, 2, 3);
        Screens.follow(lock, MainActivity.class);
    }

    @Test
    public void lockScreenSubscriptionsReceiveDrawingEvents() {
        prefs.setPatternLock("0123");
        PatternLockUseActivity lock = launch();
        PatternLockView view = lockView(lock);
        // Three test subscriptions on the view: the state type of each cell event, completed
        // patterns, and completed patterns from an observable built with true, which also emits an
        // initial value on subscribe.
        TestObserver<Integer> states = PatternLockObservables.cellEvents(view).map(PatternStateEvent::getType).test();
        TestObserver<PatternCompleteEvent> completes = PatternLockObservables.patternEvents(view).test();
        TestObserver<PatternCompleteEvent> withInitial = new PatternCompleteObservable(view, true).test();
        // Cleared so that logged() counts only the activity's messages for the drawing below.
        ShadowLog.clear();
        Screens.draw(view, 6, 7, 8, 5);
        view.clearPattern();
        // Drawing 4 dots and clearing gives 7 state events, with one repeated value per dot. The
        // true-flag observable has 2 values, its initial one and the completion.
        states.assertValues(0, 1, 1, 1, 1, 2, 3);
        completes.assertValueCount(1);
        withInitial.assertValueCount(2);
        assertEquals(4, completes.values().get(0).getPattern().size());
        // The activity's own subscriptions saw the same drawing.
        assertEquals(4, logged("Pattern progress"));
        assertEquals(1, logged("Complete"));
        // Once disposed, the test observers get nothing from the next drawing, while the
        // activity's own subscription still unlocks with it.
        states.dispose();
        completes.dispose();
        Screens.draw(view, 0, 1, 2, 3);
        states.assertValueCount(7);
        completes.assertValueCount(1);
        assertTrue(lock.isFinishing());
    }

    private static int logged(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Counts items whose tag starts with the activity's class name and whose message
            // equals the given text exactly.
            count += item.tag.startsWith(PatternLockUseActivity.class.getName()) && item.msg.equals(message) ? 1 : 0;
        }
        return count;
    }
}
