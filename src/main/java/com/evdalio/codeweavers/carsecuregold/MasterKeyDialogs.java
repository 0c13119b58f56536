/*
 * Dialogs for the main activity's device flow: master-key prompts, connection and sync progress, a
 * processing wait, and error or restart notices. A correct key either sends a command holding the
 * key through a ConnectionService and opens DeviceSettingsActivity, or sends a key backup. A wrong
 * key shows an error whose OK button reopens the same prompt, so the user loops until the key
 * matches or cancels. Each progress dialog has a CountDownTimer that stops once its dialog closes;
 * on expiry it closes the dialog and either refreshes the activity's UI or shows a failure
 * message.
 */
package com.evdalio.codeweavers.carsecuregold;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evdalio.codeweavers.carsecuregold.Activities.DeviceSettingsActivity;
import com.evdalio.codeweavers.carsecuregold.Activities.MainActivity;
import com.evdalio.codeweavers.carsecuregold.BLE.ConnectionService;

public class MasterKeyDialogs {
    /**
     * Each field holds the latest dialog of its kind; the matching timer and dismiss method read
     * the field, not the instance that was current when they started.
     */
    public ProgressDialog processingDialog, connectingDialog, syncDialog;
    CountDownTimer processingTimer, connectingTimer, syncTimer;
    /**
     * Reset to null on cancel or on a mismatch, so it is non-null only after a matching key was
     * entered.
     */
    public String enteredKey = null;
    Context context;
    ConnectionService connectionService;
    MainActivity activity;

    public MasterKeyDialogs(Context context, MainActivity activity) {
        this.context = context;
        // The ConnectionService is built directly here, and this class uses it only to call
        // sendData after a key match.
        connectionService = new ConnectionService();
        this.activity = activity;
    }

    public void promptMasterKey() {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle("Enter Master Key!");
        builder.setMessage("Please enter 6 digit master key.");
        builder.setCancelable(false);

        final EditText input = new EditText(context);
        // Only digits can be typed and the filter caps input at six characters; shorter input is
        // still accepted and compared exactly as typed.
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(6);
        input.setFilters(new InputFilter[]{lengthFilter});
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enteredKey = input.getText().toString();
                // Exact string comparison with the key in StaticVariables; on a match the key is
                // sent inside a command string before the settings screen opens.
                if (enteredKey.equals(StaticVariables.masterKey)) {
                    connectionService.sendData("^PMAS(" + StaticVariables.masterKey + ")#");
                    activity.startActivity(new Intent(context, DeviceSettingsActivity.class));
                } else if (!enteredKey.equals(StaticVariables.masterKey)) {
                    enteredKey = null;
                    showInvalidKeyDialog();
                }
            }
        });

        // Cancel clears the key and closes the prompt without opening any further dialog.
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enteredKey = null;
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * The OK button builds a fresh prompt, so each wrong attempt opens a new dialog. Because this
     * error is cancelable, dismissing it with back or an outside touch ends the loop with no new
     * prompt.
     */
    void showInvalidKeyDialog() {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context).create();
        dialog.setTitle("Invalid Master Key!");
        dialog.setMessage("Please provide correct master key.");
        dialog.setCancelable(true);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                promptMasterKey();
            }
        });
        dialog.show();
    }

    /**
     * Same prompt and validation as promptMasterKey, but a match sends the key backup instead of a
     * device command, and mismatches loop back to this prompt.
     */
    public void promptMasterKeyForBackup() {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle("Enter Master Key!");
        builder.setMessage("Please enter 6 digit master key.");
        builder.setCancelable(false);

        final EditText input = new EditText(context);
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(6);
        input.setFilters(new InputFilter[]{lengthFilter});
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enteredKey = input.getText().toString();
                if (enteredKey.equals(StaticVariables.masterKey)) {
                    new KeyBackupSender(context).sendBackup();
                } else if (!enteredKey.equals(StaticVariables.masterKey)) {
                    enteredKey = null;
                    showInvalidKeyDialogForBackup();
                }
            }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enteredKey = null;
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Backup counterpart of showInvalidKeyDialog; its OK button reopens the backup prompt.
     */
    void showInvalidKeyDialogForBackup() {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context).create();
        dialog.setTitle("Invalid Master Key!");
        dialog.setMessage("Please provide correct master key.");
        dialog.setCancelable(true);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                promptMasterKeyForBackup();
            }
        });
        dialog.show();
    }

    /**
     * On OK the activity disconnects, the ConnectionService is stopped and a restart notice
     * follows whose only button ends the app, so this dialog never leads back to a working
     * session.
     */
    public void showSessionExpiredDialog() {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context).create();
        dialog.setTitle("Session Expired!");
        dialog.setMessage("Please reconnect with your device.");
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.cancel();
                activity.disconnectConnectedDevice();
                activity.stopService(new Intent(activity, ConnectionService.class));
                Log.d("DialogsMainActivity", "onClick: ConnectionService Stopped");
                showRestartRequiredDialog();
            }
        });
        // The connecting spinner is closed first so it does not stay on top of this message.
        dismissConnectingDialog();
        dialog.show();
        // Read after show() so the button exists; the OK button is stretched to full width.
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        neutralButton.setLayoutParams(layoutParams);
    }

    public void showConnectingDialog() {
        Log.d("DialogsMainActivity", "showConnectingProgressDialog: called");
        // Returns early when a connecting dialog is already showing, so repeated calls neither
        // stack dialogs nor start a second timer.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            return;
        }
        // Any exception from creating or laying out the dialog is printed and ignored, and the
        // timer below still starts. If the field is then null or not showing, the first tick
        // cancels the timer.
        try {
            connectingDialog = ProgressDialog.show(context, null, null);
            connectingDialog.setContentView(R.layout.connecting_progressgialog);
            connectingDialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs for StaticVariables.connectTimeoutMs with 50 ms ticks. Closing the dialog early
        // makes the next tick cancel the timer, so onFinish runs only if the dialog stayed open
        // until the last tick.
        connectingTimer = new CountDownTimer(StaticVariables.connectTimeoutMs, 50) {
            public void onTick(long millisUntilFinished) {
                if (connectingDialog == null || !connectingDialog.isShowing()) {
                    connectingTimer.cancel();
                }
            }

            // On timeout the spinner is closed and the activity refreshes its UI; exceptions from
            // the refresh are caught and printed inside this timer callback.
            public void onFinish() {
                dismissConnectingDialog();
                try {
                    activity.refreshUiState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    public void dismissConnectingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            try {
                connectingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("DialogsMainActivity", "cancelConnectingProgressDialog: ");
        }
    }

    public void showDataSyncDialog() {
        Log.d("DialogsMainActivity", "showSynchronizingDataDialog: called");
        // The connecting spinner is closed first so the two progress dialogs never show at the
        // same time.
        dismissConnectingDialog();
        if (syncDialog != null && syncDialog.isShowing()) {
            return;
        }
        try {
            syncDialog = ProgressDialog.show(context, null, null);
            syncDialog.setContentView(R.layout.data_sync_progressgialog);
            syncDialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same timeout and tick rate as the connecting timer, and it is likewise cancelled on the
        // first tick after the sync dialog closes.
        syncTimer = new CountDownTimer(StaticVariables.connectTimeoutMs, 50) {
            public void onTick(long millisUntilFinished) {
                if (syncDialog == null || !syncDialog.isShowing()) {
                    syncTimer.cancel();
                }
            }

            public void onFinish() {
                dismissDataSyncDialog();
                try {
                    // Unlike the connecting timeout, expiry here also sets
                    // StaticVariables.isConnected to false before the UI is refreshed.
                    StaticVariables.isConnected = false;
                    activity.refreshUiState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void dismissDataSyncDialog() {
        if (syncDialog != null && syncDialog.isShowing()) {
            try {
                syncDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("DialogsMainActivity", "cancelDataSyncDialog: ");
        }
    }

    public void showWaitDialog() {
        processingDialog = new ProgressDialog(context);
        processingDialog.setMessage("Processing");
        processingDialog.setCancelable(false);
        processingDialog.show();
        // Five-second timeout with 100 ms ticks; if processingDialog is closed before then, the
        // next tick cancels the timer.
        processingTimer = new CountDownTimer(5 * 1000, 100) {
            public void onTick(long millisUntilFinished) {
                if (!processingDialog.isShowing()) {
                    processingTimer.cancel();
                }
            }

            public void onFinish() {
                // If the spinner is still up after five seconds, it is closed and replaced by an
                // "Operation Unsuccessful" message with a full-width OK button.
                if (processingDialog.isShowing()) {
                    if (processingDialog != null) {
                        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context).create();
                        dialog.setTitle("Operation Unsuccessful");
                        dialog.setMessage("Please try again.");
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialog.cancel();
                            }
                        });
                        dismissWaitDialog();
                        dialog.show();
                        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        neutralButton.setLayoutParams(layoutParams);
                    }
                }
            }
        }.start();
    }

    public void dismissWaitDialog() {
        Log.d("DialogsMainActivity", "cancelWaitProgressDialog: ");
        if (processingDialog != null && processingDialog.isShowing()) {
            processingDialog.cancel();
        }
    }

    public void showDeviceNotConnectedDialog() {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context).create();
        dialog.setTitle("Device not Connected!");
        dialog.setMessage("Please make sure that you are connected with device.");
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.cancel();
            }
        });

        // The wait spinner is always closed, but the message appears only while
        // StaticVariables.isConnected is false; otherwise the call just closes the spinner.
        dismissWaitDialog();
        if (!StaticVariables.isConnected) {
            dialog.show();
            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            neutralButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * Not cancelable; its only button asks the activity to end the app.
     */
    void showRestartRequiredDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle("Application restart required!!");
        builder.setMessage("Click OK to close application.");
        builder.setCancelable(false);

        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.killApp();
            }
        });
        builder.show();
    }

    /**
     * Same non-cancelable restart notice as showRestartRequiredDialog with a different message; OK
     * ends the app through the activity.
     */
    public void showBluetoothDriverRestartDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle("Application restart required!!");
        builder.setMessage("We have detected a problem in your Android bluetooth driver. Please restart this application to " +
                "try to connect with your device again.");
        builder.setCancelable(false);

        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.killApp();
            }
        });
        builder.show();
    }
}
