/*
 * Schedules, cancels and delivers program reminders. scheduleNotification sets an RTC_WAKEUP alarm
 * ten minutes before the program's start, with a broadcast PendingIntent to this receiver that
 * carries the alarm's id, titles and link as extras. stopNotification cancels by rebuilding an
 * equal PendingIntent, which is matched by request code and intent, not by extras. When the alarm
 * fires, onReceive shows a notification whose tap opens the link within this app, then removes the
 * alarm from App's saved alarms.
 */
package com.velnemex.tele.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.velnemex.tele.R;
import com.velnemex.tele.application.App;
import com.velnemex.tele.model.AlarmProgram;

import java.util.Date;

/**
 * Program reminders: an AlarmManager alarm ALARM_ADVANCE_MS before the program; when it fires, a
 * notification whose tap opens the alarm's deep link.
 */
public class NotificationService extends BroadcastReceiver {

    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    public static final long ALARM_ADVANCE_MS = 10 * 60 * 1000;
    public static final String CHANNEL_ID = "alarms";
    private static final String EXTRA_ID = "alarm_id";
    private static final String EXTRA_TITLE = "alarm_title";
    private static final String EXTRA_TEXT = "alarm_text";
    private static final String EXTRA_URL = "alarm_url";

    /**
     * @param save true keeps the alarm in App's alarms (false when it is already there).
     */
    public static void scheduleNotification(Context context, AlarmProgram alarm, boolean save) {
        Date date = alarm.getDate();
        // An alarm whose start cannot be parsed is neither scheduled nor saved.
        if (date == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A start less than ten minutes away gives a trigger time in the past, which AlarmManager
        // fires right away.
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime() - ALARM_ADVANCE_MS, pendingIntent(context, alarm));
        if (save) {
            App.getInstance().addAlarm(alarm);
        }
    }

    /**
     * @param save true also removes the alarm from App's alarms.
     */
    public static void stopNotification(Context context, AlarmProgram alarm, boolean save) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(context, alarm));
        if (save) {
            App.getInstance().removeAlarm(alarm.programThirdPartId);
        }
    }

    /**
     * The request code is programThirdPartId, so each program has its own PendingIntent.
     * FLAG_UPDATE_CURRENT makes rescheduling the same program replace the extras, and two alarms
     * with one id share a single slot.
     */
    private static PendingIntent pendingIntent(Context context, AlarmProgram alarm) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra(EXTRA_ID, alarm.programThirdPartId);
        intent.putExtra(EXTRA_TITLE, alarm.notificationTitle);
        intent.putExtra(EXTRA_TEXT, alarm.title);
        intent.putExtra(EXTRA_URL, alarm.url);
        return PendingIntent.getBroadcast(context, alarm.programThirdPartId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(EXTRA_ID, 0);
        // setPackage keeps the VIEW intent inside this app's activities, so the link is not
        // offered to other apps.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra(EXTRA_URL)));
        open.setPackage(context.getPackageName());
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from Android 8.0 (API 26); creating the same channel again
        // on each alarm is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_alarms), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_TEXT))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Uses the same id as the request code, so a second reminder for the same program replaces
        // the one on screen.
        manager.notify(id, builder.build());
        // A fired alarm will not fire again, so it is dropped from App's saved alarms.
        App.getInstance().removeAlarm(id);
    }
}
