/*
 * Settings screen for the pattern lock: set a new pattern in two steps, show or hide the drawn
 * path, and remove the stored pattern. Tapping the set card builds a fresh dialog, binds its views
 * into the activity fields and attaches patternListener. The listener and the dialog's buttons
 * then move currentState along NONE → FIRST_UNCONFIRMED → FIRST_CONFIRMED → SECOND_UNCONFIRMED. A
 * pattern is saved through AppPreferences only after it has been drawn twice the same way.
 * updateRemoveCard and updateVisibilitySwitch keep the cards matched to what AppPreferences
 * stores.
 */
package com.evdalio.codeweavers.carsecuregold.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.evdalio.codeweavers.carsecuregold.AppPreferences;
import com.evdalio.codeweavers.carsecuregold.R;
import com.evdalio.codeweavers.carsecuregold.StaticVariables;

import java.util.List;

public class PatternLockSetActivity extends AppCompatActivity {

    AppPreferences patternPrefs;

    String patternKey="pattern_code";
    int attemptCount=0;
    String savedPattern=null;
    String pendingPattern=null;
    String confirmPattern=null;
    boolean isLocked=false;
    boolean isVisible=false;

    Button setButton;
    Button  cancelButton;
    TextView statusText;
    CardView setPatternCard;
    CardView visibilityCard;
    CardView removeCard;
    SwitchCompat visibilitySwitch;

    /**
     * States are compared with ==, which checks references, so currentState must only ever be
     * assigned one of these constants.
     */
    private static String STATE_NONE="null";
    private static String STATE_FIRST_UNCONFIRMED="first_unconfirmed";
    private static String STATE_FIRST_CONFIRMED="first_confirmed";
    private static String STATE_SECOND_UNCONFIRMED="second_unconfirmed";
    private static String STATE_SECOND_CONFIRMED="second_confirmed";

    /**
     * Lives on the activity, not on the dialog, so it survives a dialog being dismissed;
     * resetPattern is what returns it to STATE_NONE.
     */
    String currentState=STATE_NONE;

    /**
     * The activity itself, used to build the dialog from inside the click listener, where this
     * refers to the listener.
     */
    final Context context = this;

    /**
     * This field and the dialog's buttons and status text are reassigned each time the set card is
     * tapped, so they point to the latest dialog's views; resetPattern and patternListener need
     * the dialog to have been opened at least once.
     */
    public PatternLockView patternLockView;

    /**
     * Returns to drawing the first pattern and discards both drawings; the set button stays
     * disabled until a valid first pattern is drawn.
     */
    void resetPattern(){
        currentState=STATE_NONE;
        pendingPattern=null;
        confirmPattern=null;
        cancelButton.setEnabled(true);
        setButton.setEnabled(false);
        cancelButton.setText("CANCEL");
        patternLockView.setEnabled(true);
        patternLockView.clearPattern();
    }

    /**
     * Makes the switch mirror the stored visibility flag.
     */
    void updateVisibilitySwitch(){
        if(patternPrefs.isVisible())
            visibilitySwitch.setChecked(true);
        else
            visibilitySwitch.setChecked(false);
    }

    void showRemoveDialog()
    {
        AlertDialog.Builder alert=new AlertDialog.Builder(this);
        alert.setTitle("Remove Pattern!");
        alert.setMessage("Do you want to remove pattern lock?");
        alert.setCancelable(false);
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // updateRemoveCard tests the stored value against the same literal, so the remove
                // card hides right after this.
                patternPrefs.setPatternLock("");
                updateRemoveCard();
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only closes the dialog; the stored pattern is left as it was.
                dialogInterface.cancel();
            }
        });

        alert.show();
    }

    /**
     * Called from onCreate, after a save and after a removal, so the card follows what is stored;
     * getPatternLock is dereferenced and must return a non-null string.
     */
    void updateRemoveCard(){
        if(patternPrefs.getPatternLock().equals(""))
        {
            removeCard.setEnabled(false);
            removeCard.setVisibility(View.INVISIBLE);
        }
        else{
            removeCard.setEnabled(true);
            removeCard.setVisibility(View.VISIBLE);
        }
    }

    // view mode 0 shows the pattern as correct, 2 as wrong
    private PatternLockViewListener patternListener=new PatternLockViewListener() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> pattern) {

        }

        @Override
        public void onCleared() {
            Log.d(getClass().getName(), "Pattern has been cleared.");
        }

        // Example: in STATE_NONE, a three-dot pattern shows the error and leaves the state at
        // NONE, so the user can simply redraw. In FIRST_CONFIRMED, any mismatch, including a short
        // pattern, keeps the state and the enabled view for another try. In the other states the
        // view is disabled and no branch matches.
        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            Log.d(getClass().getName(), "Pattern complete");
            // With a 3×3 grid each dot becomes one digit, so the length checks below count dots;
            // this value is overwritten on every completion.
            pendingPattern=PatternLockUtils.patternToString(patternLockView,pattern);
            if(currentState==STATE_NONE && pendingPattern.length()>=4) {
                currentState = STATE_FIRST_UNCONFIRMED;
                // Input is frozen, so the user must either press the set button to continue or use
                // CLEAR to start over.
                patternLockView.setEnabled(false);
                cancelButton.setText("CLEAR");
                setButton.setEnabled(true);
                statusText.setText("Correct pattern!");
                patternLockView.setViewMode(0);
            }
            else if(currentState==STATE_NONE && pendingPattern.length()<4)
            {
                statusText.setText("Connect at least 4 dots.");
                pendingPattern=null;
                patternLockView.setViewMode(2);
            }
            else if(currentState==STATE_FIRST_CONFIRMED && !confirmPattern.equals(pendingPattern))
            {
                statusText.setText("Wrong pattern!");
                patternLockView.setViewMode(2);
            }
            else if(currentState==STATE_FIRST_CONFIRMED && confirmPattern.equals(pendingPattern))
            {
                currentState=STATE_SECOND_UNCONFIRMED;
                patternLockView.setEnabled(false);
                setButton.setEnabled(true);
                statusText.setText("Your new unlock pattern.");
                patternLockView.setViewMode(0);
            }
        }
    };

    /**
     * Only the cards and the switch exist at this point; the pattern view and the dialog buttons
     * are created later, when the set card is tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pattern_lock_settings);

        visibilityCard=findViewById(R.id.pattern_visible_cardview_id);
        removeCard=findViewById(R.id.remove_cardview_id);
        visibilitySwitch=findViewById(R.id.switch_preference_visibility_id);
        patternPrefs=new AppPreferences(this);

        savedPattern=patternPrefs.getPatternLock();

        updateVisibilitySwitch();
        updateRemoveCard();

        setPatternCard=findViewById(R.id.set_pattern_lock_cardview_id);
        setPatternCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog on every tap; because it is not cancelable, only its own buttons
                // can close it.
                final Dialog patternLockDialog=new Dialog(context);
                patternLockDialog.setContentView(R.layout.pattern_lock_set);
                patternLockDialog.setCancelable(false);
                patternLockView=patternLockDialog.findViewById(R.id.pattern_lock_view_set);
                setButton=patternLockDialog.findViewById(R.id.setButton_pattern_id);
                cancelButton=patternLockDialog.findViewById(R.id.cancel_pattern_btn_id);
                statusText=patternLockDialog.findViewById(R.id.text_pattern_set_id);
                setButton.setEnabled(false);
                setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // First press: stores the first drawing as confirmPattern and clears the
                        // view for the confirming draw. Second press, after a match: saves the
                        // pattern and closes the dialog.
                        if(currentState==STATE_FIRST_UNCONFIRMED) {
                            currentState = STATE_FIRST_CONFIRMED;
                            statusText.setText("Confirm Pattern!");
                            confirmPattern=pendingPattern;
                            patternLockView.setEnabled(true);
                            patternLockView.clearPattern();
                            setButton.setEnabled(false);
                            cancelButton.setText("CANCEL");
                        }
                        else if(currentState==STATE_SECOND_UNCONFIRMED) {
                            currentState=STATE_SECOND_CONFIRMED;
                            patternPrefs.setPatternLock(confirmPattern);
                            Log.i(getClass().getName(),"Saved Pattern");
                            // Resetting before the dismiss means the next dialog starts from
                            // STATE_NONE with no leftover drawings.
                            resetPattern();
                            patternLockDialog.dismiss();
                            updateRemoveCard();
                        }
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In FIRST_UNCONFIRMED the button reads CLEAR and only resets, keeping the
                        // dialog open; in the other listed states it resets and closes the dialog.
                        if(currentState==STATE_FIRST_UNCONFIRMED) {
                            resetPattern();
                        }
                        else if(currentState==STATE_NONE || currentState==STATE_FIRST_CONFIRMED || currentState==STATE_FIRST_UNCONFIRMED || currentState==STATE_SECOND_UNCONFIRMED) {
                            resetPattern();
                            patternLockDialog.dismiss();
                        }
                    }
                });

                patternLockDialog.show();
                // Three dots per side, giving the 3×3 grid that the four-dot minimum is counted
                // on.
                patternLockView.setDotCount(3);
                patternLockView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(PatternLockSetActivity.this, R.dimen.pattern_lock_dot_size));
                patternLockView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(PatternLockSetActivity.this, R.dimen.pattern_lock_dot_selected_size));
                patternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(PatternLockSetActivity.this, R.dimen.pattern_lock_path_width));
                patternLockView.setAspectRatioEnabled(true);
                patternLockView.setAspectRatio(2);
                patternLockView.setViewMode(0);
                patternLockView.setDotAnimationDuration(150);
                patternLockView.setPathEndAnimationDuration(100);
                patternLockView.setCorrectStateColor(ResourceUtils.getColor(PatternLockSetActivity.this, R.color.colorFloatBtn));
                patternLockView.setNormalStateColor(ResourceUtils.getColor(PatternLockSetActivity.this, R.color.white));
                patternLockView.setWrongStateColor(ResourceUtils.getColor(PatternLockSetActivity.this, R.color.pomegranate));
                patternLockView.setInStealthMode(false);
                patternLockView.setTactileFeedbackEnabled(true);
                patternLockView.setInputEnabled(true);
                // The same listener object goes onto every new dialog's view; it reads the
                // patternLockView field, which by now refers to this dialog's view.
                patternLockView.addPatternLockListener(patternListener);
            }
        });


        // Flips the stored flag and forces the switch to match it; the switch's own handler below
        // runs the same toggle.
        visibilityCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean visible;
                if(patternPrefs.isVisible())
                    visible=false;


                else
                    visible=true;
                patternPrefs.setVisible(visible);
                visibilitySwitch.setChecked(visible);
            }
        });

        // The tap has already flipped the switch; setChecked then overrides it with the newly
        // stored value, so the switch stays tied to the preference.
        visibilitySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean visible;
                if(patternPrefs.isVisible())
                    visible=false;
                else
                    visible=true;
                patternPrefs.setVisible(visible);
                visibilitySwitch.setChecked(visible);
            }
        });

        removeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRemoveDialog();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // PatternLockUseActivity reads this flag to decide where to go after a correct pattern;
        // once cleared, unlocking leads to MainActivity.
        StaticVariables.openPatternLock=false;
        super.onDestroy();
    }
}
