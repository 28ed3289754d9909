/*
 * Reminder data for one program, scheduled by NotificationService and kept through App, with its
 * start string parsed into a Date on demand.
 */
package com.velnemex.tele.model;

import com.velnemex.tele.utils.DateUtils;

import java.util.Date;

/**
 * A program reminder: url is the deep link the notification opens, date the program's start
 * ("yyyy-MM-dd HH:mm:ss").
 */
public class AlarmProgram {
    /**
     * NotificationService uses this as both the PendingIntent request code and the notification
     * id, so it identifies the alarm there.
     */
    public int programThirdPartId;
    public String title;
    public String notificationTitle;
    public String url;
    public String date;
    public int channelThirdPartId;
    public String broadcastChannelId;

    public AlarmProgram(int programThirdPartId, String title, String notificationTitle, String url, String date,
                        int channelThirdPartId, String broadcastChannelId) {
        this.programThirdPartId = programThirdPartId;
        this.title = title;
        this.notificationTitle = notificationTitle;
        this.url = url;
        this.date = date;
        this.channelThirdPartId = channelThirdPartId;
        this.broadcastChannelId = broadcastChannelId;
    }

    /**
     * Parses on every call; NotificationService and AccountProfile treat a null result as no
     * usable date.
     */
    public Date getDate() {
        return DateUtils.getInstance().parseDateForProgram(date);
    }
}
