package com.pelmelin.durak;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import androidx.core.app.ActivityCompat;

/**
 * Runs on the UI thread when the system says the media permission needs explaining (the user has
 * refused it once). The dialog says why photos are needed; "Yes" asks for the permission again
 * with the purpose as request code (201 avatar, 202 chat image, 203 save to gallery), so
 * onRequestPermissionsResult resumes that action. "No" ends the pick, so a new one can start.
 */
class PermissionRationaleTask implements Runnable {
    private final StartActivity activity;
    private final int purpose;

    PermissionRationaleTask(StartActivity activity, int purpose) {
        this.activity = activity;
        this.purpose = purpose;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        // Only one confirm dialog is kept, as in openDialog.
        if (activity.confirmShowing) {
            activity.confirmDialog.dismiss();
        }
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setMessage(StartActivity.game.getTexts().translate("Allow access to photos"))
                .setPositiveButton(StartActivity.game.getTexts().translate("Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        activity.confirmShowing = false;
                        String[] perms;
                        if (Build.VERSION.SDK_INT >= 33) {
                            perms = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                        } else {
                            perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        }
                        ActivityCompat.requestPermissions(activity, perms, purpose);
                    }
                })
                .setNegativeButton(StartActivity.game.getTexts().translate("No"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        activity.confirmShowing = false;
                        StartActivity.game.avatarBusy = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        activity.confirmShowing = false;
                        StartActivity.game.avatarBusy = false;
                    }
                }).setCancelable(true).create();
        alertDialog.show();
        activity.confirmShowing = true;
        activity.confirmDialog = alertDialog;
    }
}
