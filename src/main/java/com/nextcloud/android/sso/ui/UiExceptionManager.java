/*
 * Shows an SSOException's title and message to the user, either as a dialog with tappable links or
 * as an auto-cancelling notification. The class holds only static methods, and its private
 * constructor blocks instantiation.
 */
package com.nextcloud.android.sso.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.nextcloud.android.sso.exceptions.SSOException;

public final class UiExceptionManager {
    /**
     * The fixed ids mean each new exception notification replaces the previous one instead of
     * adding another.
     */
    private static final String CHANNEL_ID = "0";
    private static final int NOTIFICATION_ID = 0;

    /**
     * With no listener, tapping the button only dismisses the dialog.
     */
    public static void showDialogForException(Context context, SSOException e) {
        showDialogForException(context, e, null);
    }

    public static void showNotificationForException(Context context, SSOException e) {
        String title = e.getTitle(context);
        String body = e.getMessage(context);

        // The empty channel id is replaced on Android O and later; earlier versions ignore
        // channels.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentText(body)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setTicker(body);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Only needed on 8.0+
            // The channel's visible name is the same as its id.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(channel);

            notificationBuilder.setChannelId(CHANNEL_ID);
        }

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public static void showDialogForException(Context context, SSOException e,
                                              DialogInterface.OnClickListener callback) {

        // Show clickable hyperlinks on dialog
        SpannableString message = new SpannableString(e.getMessage(context));
        // Marks web addresses, email addresses and phone numbers in the message as link spans.
        Linkify.addLinks(message, Linkify.ALL);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(e.getTitle(context))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, callback)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();

        alertDialog.show();

        // The message view is looked up only after show(), since the dialog's views are not built
        // before that. Without setting the movement method below, the link spans would display but
        // not respond to taps.
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        //noinspection ConstantConditions
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private UiExceptionManager() {
    }
}
