/*
 * The profile the server keeps, plus helpers that convert between its entries and the app's
 * AlarmProgram and Channel types. filterPrograms rewrites alerts and replays in place.
 * getSelectedChannels builds placeholder Channels that Datas can match by third_part_id. toChannel
 * reads the current Datas selection to fill in a position.
 */
package com.velnemex.tele.model.account;

import com.velnemex.tele.io.Datas;
import com.velnemex.tele.model.AlarmProgram;
import com.velnemex.tele.model.packages.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The user's profile kept by the programs server: package, alarms, records, replays and the
 * selected channels.
 */
public class AccountProfile {
    public int package_id;
    public AccountAlert[] alerts;
    public AccountProgram[] records;
    public AccountProgram[] replays;
    public AccountChannel[] selected_channels;

    /**
     * Drops the alarms of programs that have already started, and gives absent alarm and replay
     * lists an empty array.
     */
    public void filterPrograms() {
        List<AccountAlert> kept = new ArrayList<>();
        Date now = new Date();
        // Null alerts count as none, so alerts is never null afterwards.
        for (AccountAlert alert : alerts == null ? new AccountAlert[0] : alerts) {
            AlarmProgram alarm = alert.toAlarmProgram();
            // Keeps only starts strictly after now: an unparsable date or a start at or before now
            // is dropped, and one a minute ahead is kept.
            if (alarm.getDate() != null && alarm.getDate().after(now)) {
                kept.add(alert);
            }
        }
        alerts = kept.toArray(new AccountAlert[0]);
        // Only replays gets a default; records is left unchanged.
        if (replays == null) {
            replays = new AccountProgram[0];
        }
    }

    /**
     * The selected channels in their saved order, as channels holding only their third_part_id.
     */
    public List<Channel> getSelectedChannels() {
        List<AccountChannel> sorted = new ArrayList<>(Arrays.asList(selected_channels == null ? new AccountChannel[0] : selected_channels));
        // Sorts a copy, so selected_channels keeps its server order. Example: positions 2, 0, 1
        // come out ordered 0, 1, 2; equal positions keep their relative order because List.sort is
        // stable.
        sorted.sort((a, b) -> Integer.compare(a.position, b.position));
        List<Channel> channels = new ArrayList<>();
        for (AccountChannel accountChannel : sorted) {
            Channel channel = new Channel();
            channel.third_part_id = accountChannel.third_part_id;
            channels.add(channel);
        }
        return channels;
    }

    /**
     * Field-by-field copy; the reverse of AccountAlert.toAlarmProgram.
     */
    public AccountAlert toAlert(AlarmProgram alarm) {
        AccountAlert alert = new AccountAlert();
        alert.programThirdPartId = alarm.programThirdPartId;
        alert.title = alarm.title;
        alert.notificationTitle = alarm.notificationTitle;
        alert.url = alarm.url;
        alert.date = alarm.date;
        alert.channelThirdPartId = alarm.channelThirdPartId;
        alert.broadcastChannelId = alarm.broadcastChannelId;
        return alert;
    }

    public AccountChannel toChannel(Channel channel) {
        AccountChannel accountChannel = new AccountChannel();
        accountChannel.third_part_id = channel.third_part_id;
        // Channel does not override equals, so indexOf matches by identity: position is the index
        // only when this same object sits in Datas's selected list, and -1 otherwise.
        accountChannel.position = Datas.getInstance().getSelectedChannels().indexOf(channel);
        return accountChannel;
    }

    public static class AccountProgram {
        public int programThirdPartId;
        public String title;
        public String date;
    }

    public static class AccountAlert {
        public int programThirdPartId;
        public String title;
        public String notificationTitle;
        public String url;
        public String date;
        public int channelThirdPartId;
        public String broadcastChannelId;

        public AlarmProgram toAlarmProgram() {
            return new AlarmProgram(programThirdPartId, title, notificationTitle, url, date, channelThirdPartId, broadcastChannelId);
        }
    }

    /**
     * getSelectedChannels sorts the selection by position, ascending.
     */
    public static class AccountChannel {
        public int third_part_id;
        public int position;
    }
}
