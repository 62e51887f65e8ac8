/*
 * Builds and posts status-bar notifications through the Android notification service, using the
 * caller's icon resource id as the notification id as well. Posting again with the same icon
 * therefore replaces the earlier notification, and hideNotification with that icon removes it. The
 * soundAndHeadsup flag switches between an alerting, dismissible notification and a quiet, ongoing
 * one.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public final class NotificationManager {

    /**
     * Progress fractions are scaled to this many steps, so 0.25 becomes 2500 of 10000.
     */
    private static final int PROGRESS_MAX = 10000;

    // -----

    public Notification buildNotification(
            int iconId, Intent intent, @Nullable NotificationCompat.Action[] actions, String headLine, String text, Float progress, boolean soundAndHeadsup, long when
    ) {

        // A null progress hides the bar (maximum 0), and a negative one shows an indeterminate
        // bar. With soundAndHeadsup the notification gets ticker, lights, high priority and
        // auto-cancel, and plays the configured ringtone only while FileUtils.isScreenOn2()
        // returns false; without it the notification is ongoing at default priority and alerts
        // only on its first post. Request code 0 with FLAG_UPDATE_CURRENT makes a matching pending
        // intent take this intent's extras.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ClientApplication.getInstance())
                .setContentTitle(headLine)
                .setContentText(text)
                .setProgress(
                        progress != null ? PROGRESS_MAX : 0,
                        progress != null ? (int) (progress * PROGRESS_MAX) : 0,
                        progress != null && progress < 0f
                )
                .setAutoCancel(soundAndHeadsup)
                .setContentIntent(
                        PendingIntent.getActivity(
                                ClientApplication.getInstance(),
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        )
                )
                .setOnlyAlertOnce(!soundAndHeadsup)
                .setSmallIcon(iconId)
                .setTicker(soundAndHeadsup ? headLine : null)
                .setSound(
                        soundAndHeadsup && !FileUtils.isScreenOn2() ?
                        Uri.parse(ClientApplication.getInstance().getSettings().getNotificationRingtone()) : null
                )
                .setDefaults(soundAndHeadsup ? Notification.DEFAULT_LIGHTS : 0)
                .setPriority(soundAndHeadsup ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
                .setOngoing(!soundAndHeadsup)
                .setWhen(when)
        ;

        if (!FileUtils.isSdkBelow(21)) {

            builder.setVibrate(new long[]{});
        }

        if (actions != null) {

            for (NotificationCompat.Action action : actions) {

                builder.addAction(action);
            }
        }

        return builder.build();
    }

    // -----

    public void hideNotification(int iconId) {

        ((android.app.NotificationManager) ClientApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(iconId);
    }

    public void showNotification(int iconId, Intent intent, String headLine, String text) {

        // Short form for a one-off alert: no actions, no progress bar, sound and heads-up on,
        // timestamped now, auto-cancel flag left unset.
        showNotification(iconId, intent, null, headLine, text, null, true, System.currentTimeMillis(), false);
    }

    @SuppressLint("InlinedApi")
    public void showNotification(
            int iconId, Intent intent, @Nullable NotificationCompat.Action[] actions, String headLine, String text, Float progress, boolean soundAndHeadsup, long when, boolean autoCancel
    ) {

        Notification notification = buildNotification(iconId, intent, actions, headLine, text, progress, soundAndHeadsup, when);
        // A notification the user may clear goes away when tapped.
        if (autoCancel) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        ((android.app.NotificationManager) ClientApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(
                        iconId,
                        notification
                )
        ;
    }
}
