/*
 * Shows progress and message dialogs on a given Context and keeps the most recent progress dialog
 * in waitDialog. A timed progress dialog is watched by a countdown. If the dialog is still open
 * when the time runs out, a message dialog replaces it; closing it earlier stops the countdown at
 * the next 100 ms tick.
 */
package com.evdalio.codeweavers.carsecuregold;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class AppDialogs {
    Context context;
    public ProgressDialog waitDialog;
    CountDownTimer waitTimer;

    public AppDialogs(Context context) {
        this.context = context;
    }

    public void dismissDialog(ProgressDialog dialog) {
        Log.d("MyDialogs", "cancelWaitProgressDialog: ");
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    public void showProgressDialog(String message) {
        waitDialog = new ProgressDialog(context);
        waitDialog.setMessage(message);
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    public void showMessageDialog(String title, String message) {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.cancel();
            }
        });
        // The pending progress dialog is closed first so the message is not left behind a spinner
        // that the user cannot cancel.
        dismissDialog(waitDialog);
        dialog.show();
        // getButton is read after show(), when the dialog's buttons exist; the single OK button is
        // then stretched to the full dialog width.
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        neutralButton.setLayoutParams(layoutParams);
    }

    public void showTimedProgressDialog(String progressMessage, final String title, final String message, int durationMs) {
        waitDialog = new ProgressDialog(context);
        waitDialog.setMessage(progressMessage);
        waitDialog.setCancelable(false);
        waitDialog.show();
        // Ticks every 100 ms and reads the waitDialog field on each tick, so a later
        // showProgressDialog call makes this timer watch the newer dialog instead.
        waitTimer = new CountDownTimer(durationMs, 100) {
            public void onTick(long millisUntilFinished) {
                if (!waitDialog.isShowing()) {
                    waitTimer.cancel();
                }
            }

            public void onFinish() {
                if (waitDialog.isShowing()) {
                    if (waitDialog != null) {
                        showMessageDialog(title, message);
                    }
                }
            }
        }.start();
    }

    public boolean isDialogShowing(ProgressDialog dialog) {
        // True only when the dialog is non-null and showing.
        return !(dialog == null || !dialog.isShowing());
    }

}
