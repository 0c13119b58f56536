/*
 * Full-screen unlock screen that checks each completed pattern against the one stored in
 * AppPreferences. On a match it opens MainActivity, or PatternLockSetActivity when
 * StaticVariables.openPatternLock is set, and then finishes itself. On a mismatch it shows the
 * wrong view mode and waits for another try. If no pattern is stored, it also starts
 * PatternLockSetActivity. The two Rx subscriptions only log pattern events.
 */
package com.evdalio.codeweavers.carsecuregold.Activities;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.andrognito.rx.PatternLockObservables;
import com.andrognito.rx.event.PatternCompleteEvent;
import com.andrognito.rx.event.PatternStateEvent;
import com.evdalio.codeweavers.carsecuregold.AppPreferences;
import com.evdalio.codeweavers.carsecuregold.R;
import com.evdalio.codeweavers.carsecuregold.StaticVariables;

import java.util.List;

public class PatternLockUseActivity extends AppCompatActivity {

    String enteredPattern;
    String savedPattern;
    AppPreferences patternPrefs;

    String patternKey="pattern_code";
    int attemptCount=0;

    TextView statusText;
    private PatternLockView patternLockView;

    private PatternLockViewListener patternListener=new PatternLockViewListener() {
        @Override
        public void onStarted() {
            Log.d(getClass().getName(), "Pattern drawing started");
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> list) {

        }

        @Override
        public void onCleared() {
            Log.d(getClass().getName(), "Pattern has been cleared");
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> list) {
            Log.d(getClass().getName(), "Pattern complete");
            enteredPattern=PatternLockUtils.patternToString(patternLockView,list);
            // Reads the stored pattern again on each completion instead of using savedPattern, so
            // a pattern changed while this screen is open is still honored.
            if(enteredPattern.equals(patternPrefs.getPatternLock())) {
                statusText.setText("Correct pattern.");
                patternLockView.setViewMode(0);
                // Set by the flow that opens the setting screen behind this lock;
                // PatternLockSetActivity clears it in onDestroy.
                if(!StaticVariables.openPatternLock) {
                    PatternLockUseActivity.this.startActivity(new Intent(PatternLockUseActivity.this, MainActivity.class));
                }
                else
                {
                    PatternLockUseActivity.this.startActivity(new Intent(PatternLockUseActivity.this, PatternLockSetActivity.class));
                }
                // Finishing removes the lock screen from the back stack, so Back from the next
                // screen cannot return to it.
                PatternLockUseActivity.this.finish();
            }
            else{
                statusText.setText("Wrong Pattern!");
                // Leaves everything else unchanged, so the user can try again any number of times.
                patternLockView.setViewMode(2);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.pattern_lock_use);
        patternLockView=findViewById(R.id.patter_lock_view);
        patternPrefs=new AppPreferences(this);
        statusText=findViewById(R.id.text_pattern_lock_use);
        savedPattern=patternPrefs.getPatternLock();

        // When the stored pattern equals the empty literal, the setting screen is started, but
        // this activity is not finished; setup continues below and this screen stays under the new
        // one.
        if(savedPattern.equals("")) {
            Intent intent = new Intent(getBaseContext(), PatternLockSetActivity.class);
            startActivity(intent);
        }

        // When the visible flag is off, stealth mode hides the drawn path while the user draws.
        if(patternPrefs.isVisible())
            patternLockView.setInStealthMode(false);
        else
            patternLockView.setInStealthMode(true);

        patternLockView.setDotCount(3);
        patternLockView.setDotNormalSize((int)ResourceUtils.getDimensionInPx(this,R.dimen.pattern_lock_dot_size));
        patternLockView.setDotSelectedSize((int)ResourceUtils.getDimensionInPx(this,R.dimen.pattern_lock_dot_selected_size));
        patternLockView.setPathWidth((int)ResourceUtils.getDimensionInPx(this,R.dimen.pattern_lock_path_width));
        patternLockView.setAspectRatioEnabled(true);
        patternLockView.setAspectRatio(2);
        patternLockView.setViewMode(0);
        patternLockView.setDotAnimationDuration(150);
        patternLockView.setPathEndAnimationDuration(100);
        // The correct-state color is set twice; the colorFloatBtn value set two lines below is the
        // one kept.
        patternLockView.setCorrectStateColor(ResourceUtils.getColor(this,R.color.white));
        patternLockView.setWrongStateColor(ResourceUtils.getColor(this,R.color.pomegranate));
        patternLockView.setCorrectStateColor(ResourceUtils.getColor(this,R.color.colorFloatBtn));
        patternLockView.setTactileFeedbackEnabled(true);
        patternLockView.setInputEnabled(true);
        patternLockView.addPatternLockListener(patternListener);

        // Both subscriptions only log; the actual checking happens in patternListener.
        PatternLockObservables.patternEvents(patternLockView).subscribe(new Consumer<PatternCompleteEvent>() {
            @Override
            public void accept(PatternCompleteEvent completeEvent) {
                Log.d(getClass().getName(), "Complete");
            }
        });

        PatternLockObservables.cellEvents(patternLockView).subscribe(new Consumer<PatternStateEvent>() {
            @Override
            public void accept(PatternStateEvent stateEvent) {
                if (stateEvent.getType() == 0 /* Pattern drawing started */) {
                    Log.d(getClass().getName(), "Pattern drawing started");
                } else if (stateEvent.getType() == 1 /* Pattern progress */) {
                    Log.d(getClass().getName(), "Pattern progress");
                } else if (stateEvent.getType() == 2 /* Pattern complete */) {
                    Log.d(getClass().getName(), "Pattern complete");
                } else if (stateEvent.getType() == 3 /* Pattern has been cleared */) {
                    Log.d(getClass().getName(), "Pattern has been cleared");
                }
            }
        });

    }
}
