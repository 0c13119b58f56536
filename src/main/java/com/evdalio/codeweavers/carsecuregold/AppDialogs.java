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

    public void dismissDialog(ProgressDialog DialogIn) {
        Log.d("MyDialogs", "cancelWaitProgressDialog: ");
        if (DialogIn != null && DialogIn.isShowing()) {
            DialogIn.cancel();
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
            public void onClick(DialogInterface dialog2, int which) {
                dialog.cancel();
            }
        });
        dismissDialog(waitDialog);
        dialog.show();
        Button negBtn1 = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams negativeButtonLL1 = (LinearLayout.LayoutParams) negBtn1.getLayoutParams();
        negativeButtonLL1.width = ViewGroup.LayoutParams.MATCH_PARENT;
        negBtn1.setLayoutParams(negativeButtonLL1);
    }

    public void showTimedProgressDialog(String progressMessage, final String title, final String message, int durationMs) {
        waitDialog = new ProgressDialog(context);
        waitDialog.setMessage(progressMessage);
        waitDialog.setCancelable(false);
        waitDialog.show();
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

    public boolean isDialogShowing(ProgressDialog DialogIn) {
        return !(DialogIn == null || !DialogIn.isShowing());
    }

}
