/*
 * A dialog preference that shows device status as checkboxes (rooted, default launcher and, on API
 * 24+, device owner). When its positive button is tapped, it stores true under kRebootNow in its
 * preferences. showDialog replaces the positive button's listener, so the tap goes to
 * onDialogButtonClick, which dismisses the dialog and calls onDialogClosed(true) itself.
 */
package com.galmelin.premiervideokiosk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import root.RootUtil;

public class RebootPreference extends DialogPreference {

    private AlertDialog dialog;

    public RebootPreference(Context context,
                            AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_reboot);
    }

    private void onDialogButtonClick(View view) {
        dialog.dismiss();
        onDialogClosed(true);
    }

    @Override
    protected void onBindDialogView(View view) {
        // The checkboxes only display state; nothing here reads them back.
        Boolean rooted = RootUtil.isRooted();
        CheckBox rootedBox = view.findViewById(R.id.isrooted);
        rootedBox.setChecked(rooted);

        // VideoKioskActivity.instance must be set when this dialog is bound, or this line throws.
        Boolean defaultLauncher = VideoKioskActivity.instance.isDefaultLauncher();
        CheckBox homeBox = view.findViewById(R.id.ishome);
        homeBox.setChecked(defaultLauncher);

        CheckBox deviceOwnerBox = view.findViewById(R.id.kAppIsDeviceOwner);
        // Below API 24 the device-owner box keeps the state given by the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceOwnerBox.setChecked(UserSettingsActivity.deviceOwner);
        }

        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The editor is committed even on a negative result, but only a positive result sets the
        // flag. Nothing here clears it.
        SharedPreferences.Editor editor = getEditor();
        if (positiveResult) {
            editor.putBoolean(getContext().getString(R.string.kRebootNow), true);
        }
        editor.commit();
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // getButton returns the button only once the dialog is shown, so this must follow
        // super.showDialog.
        dialog = (AlertDialog) getDialog();
        // Touches outside the dialog do not close it, so only its buttons can close it.
        dialog.setCanceledOnTouchOutside(false);

        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(view -> onDialogButtonClick(view));
    }

    // The positive button is handled by the listener set in showDialog.
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
