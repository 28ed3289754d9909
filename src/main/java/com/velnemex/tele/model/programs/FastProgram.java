/*
 * Lightweight Parceler program entry with channel id and start and end times, stored per day by
 * AllChannelsManager.
 */
package com.velnemex.tele.model.programs;

import java.util.Date;

import org.parceler.Parcel;

@Parcel
public class FastProgram {
    public int id;
    public int third_part_id;
    public int channel_id;
    public String title;
    public Date start_at;
    public Date ending_at;
}
